/*
 * Records a plugin loaded on the server with its name, class path, full path and status, and
 * offers named queries to list all plugins or find one by class path.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** am Server geladenes Plugin (jar-Datei und Klasse) */
@Entity
@Table(name = "loadedplugin")
@NamedQueries({
	// LoadedPlugin.findClasspath matches the class path exactly and takes it as parameter
	// classpath.
	@NamedQuery(name = "LoadedPlugin.findAll", query = "SELECT p FROM LoadedPlugin p"),
	@NamedQuery(name = "LoadedPlugin.findClasspath", query = "SELECT p FROM LoadedPlugin p WHERE p.classpath = :classpath")})
@Getter @Setter
public class LoadedPlugin implements Serializable {
	private static final long serialVersionUID = 1L;

	// The status enum has a single value, so every stored plugin is marked as loaded.
	public enum PluginStatus { geladen }

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Column(length = 80) private String name = "";
	@Column(length = 255) private String classpath = "";
	@Column(length = 512) private String fullPath = "";
	// Stored as the constant's name, so the column holds text rather than an ordinal.
	@Enumerated(EnumType.STRING) @Column(length = 20)
	private PluginStatus status = PluginStatus.geladen;
}
