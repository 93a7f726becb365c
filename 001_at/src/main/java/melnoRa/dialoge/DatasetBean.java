/*
 * Fills a table of datasets for a Question, with one editable column per dataset definition, one
 * read-only column per subquestion result, and 40 rows, each made by loading the question with
 * that row's dataset number. Editing a cell writes the value into its dataset definition through
 * `Item.change`, reloads the question at that row and rebuilds the row. `onCellEdit` records a
 * client id that `updateSelectedRow` later sends as an ajax update. Selecting a row loads the
 * question with that dataset and shows the plugin. `set` has to run first, since the handlers use
 * `q`, `data` and `columns`.
 */
package melnoRa.dialoge;

import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.testquestion.handler.ExecTimer;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.LicenseKey;
import at.letto.tools.threads.LettoTimer;

import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import letto.Log;
import letto.login.Login;

import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.SelectEvent;

@Named("datasets")
@SessionScoped
public class DatasetBean implements Serializable {
	private static final long serialVersionUID = -1L;
	
	/**
	 * The question behind the table; it is reloaded with different dataset numbers while the table
	 * is built or edited, so its current dataset changes along the way.
	 */
	private Question q;
	
	@Inject
	private Login login;
	
	@Inject
	private ConfigBean config;
	
	@Inject
	private LettoWeb letto;
	
	/**
	 * One table cell: `i` is its row, which is also the dataset number, and `obj` holds the
	 * dataset definition for editable cells and null for result cells, so `change` does nothing
	 * for result cells.
	 */
	public class Item {
		private CalcErgebnis wert;
		private int i;
		private Object obj;
		public Item(MoodleDatasetDefinition ds, int i) {
			wert = ds.getWert(i);
			this.i=i;
			obj = ds;
		}
		public Item(CalcErgebnis erg, int i) {
			wert = erg;
			this.i=i;
			obj = null;
		}
		/**
		 * Physical values are first converted to SI through their optimal unit. A
		 * CalcDoubleEinheit is stored as its SI double, for example 0.5 as "0.5", and any other
		 * value as its text. The question is then reloaded at row `i` and the whole row is
		 * rebuilt, so the subquestion results reflect the edit. Unlike `setWithTimer`, it does not
		 * restore the earlier dataset afterwards.
		 */
		public void change() {
			LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(),(String) config.get("maximaPath"), (String) config.get("moodle.mac"));
			int idLog = Log.MsgFull("Datasetbean:change",null,login.getUser(),"");
			if (obj != null && obj instanceof MoodleDatasetDefinition) {
				MoodleDatasetDefinition ds = (MoodleDatasetDefinition) obj;
				if (wert instanceof CalcPhysical) {
					wert = wert.rechenEinheit().getOptEinheit().wertToSIwert((CalcPhysical)wert);
				}
				ds.setDatasetItem(i, ((Object) wert instanceof CalcDoubleEinheit ? ((CalcDoubleEinheit)(Object) wert).getSIWertD()+"":wert.toString()+""));
				ArrayList<Item> line = new ArrayList<Item>();
				q.setDsNr(-1);
				q.loadQuestion(i, "", false, lettoConfigDto, login.getUser());
				for (MoodleDatasetDefinition ds1 : q.getDatasetDefinitions()) {
					line.add(new Item(ds1,i));
				}
				for (SubQuestion sq : q.getSubQuestions()) {
					// A subquestion without answers yields a null value, which the getters show as
					// an empty string.
					line.add(new Item(sq.getAnswers().isEmpty() ? null : sq.getAnswers().get(0).getErg(),i));
				}
				data.set(i, line);
				Log.MsgFull("Datasetbean:change",idLog,login.getUser(),"");
			}
		}
		public String getWert() {
			return wert!=null?wert.toString():"";
		}
		public String getTex() {
			return wert!=null?wert.toTex():"";
		}
		/**
		 * Parses the entered text in numeric optimisation mode; text that cannot be parsed ends in
		 * whatever `CalcErgebnis.parse` returns.
		 */
		public void setWert(String wert) {
			this.wert = CalcErgebnis.parse(wert, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG));
		}
	}
	
	/** Liste aller Zeilen*/
	private ArrayList<ArrayList<Item>> data;
	
	/** Liste aller Headers*/
	private ArrayList<String> header;
	
	@PostConstruct
	public void init() {
		data = new ArrayList<ArrayList<Item>>();
		header = new ArrayList<String>();
	}
	
	/**
	 * Runs `setWithTimer` through ExecTimer under the dataset timer, naming it as a string
	 * together with its three arguments.
	 */
	public void set(Question q) {
		ExecTimer.execWithTimer(this, LettoTimer.getSetDatasetBeanTimer(), "setWithTimer", q,login.getLicence(),login.getUser());
	}
	
	public void setWithTimer(Question q, LicenseKey licence, User u) {
		this.q = q;
		data = new ArrayList<ArrayList<Item>>();
		header = new ArrayList<String>();
		columns = new ArrayList<ColumnModel>();
		// Column indices run on across both loops. With 2 definitions and 3 subquestions, indices
		// 0–1 are editable and 2–4 read-only, matching each cell's position in a row.
		int i=0;
		for (MoodleDatasetDefinition ds : q.getDatasetDefinitions()) {
			columns.add(new ColumnModel(ds.getName(), i++, true));
		}
		for (SubQuestion sq : q.getSubQuestions()) {
			columns.add(new ColumnModel(sq.getName(), i++, false));
		}
		int dsnr = q.getDsNr();
		// Always builds 40 rows, for dataset numbers 0 to 39.
		for (i=0; i < 40; i++) {
			ArrayList<Item> line = new ArrayList<Item>();
			q.loadQuestion(i, "", false, q.getLettoConfigDto(), u);
			for (MoodleDatasetDefinition ds : q.getDatasetDefinitions()) {
				line.add(new Item(ds,i));
			}
			for (SubQuestion sq : q.getSubQuestions()) {
				line.add(new Item(sq.getAnswers().isEmpty() ? null : sq.getAnswers().get(0).getErg(),i));
			}
			data.add(line);
		}
		// loadQuestion changes the question's current dataset, so the dataset that was active
		// before is restored here.
		q.loadQuestion(dsnr, "", false, q.getLettoConfigDto(), u);
	}
	
	/**
	 * The edited column is found by comparing header texts, so if two columns share a header the
	 * first one wins. The row's isAutomatic client id ("tableId:row:isAutomatic") is stored for
	 * `updateSelectedRow`.
	 */
	public void onCellEdit(CellEditEvent event) {
		for (ColumnModel col : columns) {
			int i = event.getRowIndex();
			if (col.header.equals(event.getColumn().getHeaderText())) {
				Item x = data.get(i).get(col.index);
				x.change();
				break;
			}
		}
		DataTable s = (DataTable)event.getSource();
		upd = s.getClientId(FacesContext.getCurrentInstance()) + ":" + event.getRowIndex() + ":isAutomatic";
	}
	
	/**
	 * The dataset number comes from the first cell of the selected row. Any exception, such as a
	 * missing selection, is caught and dropped, so only the two log entries remain.
	 */
	public void onRowSelect(SelectEvent event) {
		LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(),(String) config.get("maximaPath"), (String) config.get("moodle.mac"));
		int idLog = Log.MsgFull("Datasetbean:onRowSelect",null,login.getUser(),"qID: "+q.getId());
		try {
			int lineNr = selectedLine.get(0).i;
			q.loadQuestion(lineNr ,"", false, lettoConfigDto, login.getUser());
			letto.showLoadedPlugin(lineNr);
		} catch (Exception e) { }
		Log.MsgFull("Datasetbean:onRowSelect",idLog,login.getUser(),"qID: "+q.getId());
	}
	
	private String upd = "";
	/**
	 * Sends the stored id once and then clears it.
	 */
	public void updateSelectedRow() {
		PrimeFaces.current().ajax().update(new String[] { upd });
		upd="";
	}
	
	/** Liste mit den Spalten*/
	private ArrayList<ColumnModel> columns;
	
	/** Aufbau der Spalten*/
	public static class ColumnModel implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Compared with the DataTable column header in `onCellEdit`.
		 */
		private String header;
		/**
		 * Position of this column's cell in each row of `data`.
		 */
		private int index;
		private boolean editable;
		public ColumnModel(String header, int index, boolean editable) {
			this.header = header;
			this.index = index;
			this.setEditable(editable);
		}
		public String getHeader() {
			return header;
		}
		public int getIndex() {
			return index;
		}
		public boolean isEditable() {
			return editable;
		}
		/**
		 * True only for dataset-definition columns.
		 */
		public void setEditable(boolean editable) {
			this.editable = editable;
		}
	}

	public ArrayList<ColumnModel> getColumns() {
		return columns;
	}
	public void setColumns(ArrayList<ColumnModel> columns) {
		this.columns = columns;
	}
	
	/** Liste der aktuell selektierten Zeile*/
	private ArrayList<Item> selectedLine;

	
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------   get Methods    ------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------

	public ArrayList<String> getHeader() { 
		return header; 
	}
	public ArrayList<ArrayList<Item>> getData() { 
		return data; 
	}
	/**
	 * Row chosen in the table; `onRowSelect` reads its first cell.
	 */
	public ArrayList<Item> getSelectedLine() {
		return selectedLine;
	}
	
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------   set Methods    ------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------------

	public void setHeader( ArrayList<String> header ) {	
		this.header=header; 
	}
	public void setData( ArrayList<ArrayList<Item>> data ) {
		this.data=data; 
	}
	public void setSelectedLine(ArrayList<Item> selectedLine) {
		this.selectedLine = selectedLine;
	}


}
