/*
 * Persists one node in a tree of teaching activities (folders, tests, documents, links, projects,
 * questions), hung under a parent activity or directly under a LehrerKlasse. Changing the name,
 * parent folder or LehrerKlasse calls definePath, which rebuilds the stored path string and idLk
 * for this node and its sub-activities. For an attached test, generateFile names the output after
 * class and test, generateTEX writes the LaTeX preamble and loops over datasets, and toTEX appends
 * a header plus question blocks per test group to the context's code list. The XML constructor and
 * toXML read and write the whole subtree.
 */
package daten.database;

import at.letto.math.Werte;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.config.application.ConfigApplication;
import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "activity")
@NamedQueries({
        @NamedQuery(name = "Activity.findAll", query = "SELECT a FROM Activity a"),
        @NamedQuery(name = "Activity.find", query = "SELECT a FROM Activity a where a.id = :id")
})

public class Activity implements Activities, ActivityMember, XMLsaveable, TestTreeObject, TexPrintable {

    // Element name written around each activity by toXML and used by the XML constructor to
    // recognise nested child activities.
    public static final String XMLTAG  = "Activity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "idDokument")
    private Dokument dokument;

    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "idTest")
    @CascadeOnDelete
    private Test test;

    @ManyToOne
    @JoinColumn(name = "idQuestion")
    private Question question;

    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    @JoinColumn(name = "idLink")
    private InetLink inetLink;

    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    @JoinColumn(name = "idProject")
    private Project project;

    @ManyToOne
    @JoinColumn(name = "idActivityType")
    private ActivityType activityType;

    @ManyToOne
    @JoinColumn(name = "idLehrerKlasse")
    private LehrerKlasse lehrerKlasse;

    // Owning side of the parent/child relation; setting it here does not add this activity to the
    // parent's activities list.
    @ManyToOne
    @JoinColumn(name = "idParentActivity")
    private Activity parentFolder;

    // Children in stored order (folder_ORDER); removing one from this list deletes it, and
    // deleting this activity deletes all children.
    @OneToMany(mappedBy="parentFolder",cascade = CascadeType.ALL,orphanRemoval = true)
    @OrderColumn(name = "folder_ORDER")
    @CascadeOnDelete
    private List<Activity> activities = new ArrayList<Activity>();

    // Owned by the other entity; when present, getLehrerKlasse takes the class from here before
    // looking at the folder chain.
    @OneToOne(mappedBy = "activity")
    private KlassenBeurteilung klassenBeurteilung;

    @OneToOne(mappedBy = "activity")
    private Beurteilung beurteilung;

    private User ersteller = null;

    @Column(length = 100)
    private String name;

    // Slash-separated folder names ending in this activity's name, rebuilt by definePath together
    // with idLk.
    @Lob
    private String path = "";
    private int    idLk;

    private boolean visible;

    // Shared formatter used by getNameDate to print the test date as day.month.year.
    @Transient
    public static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    public Activity() {}
    public Activity(String name) {
        this.name = name;
    }

    @Override
    public String getPath(User u) {
        try {
            if (getParent() instanceof LehrerKlasse) return ((LehrerKlasse) getParent()).getPath(u) + "/" + name;
            if (getParent() instanceof Activity) return ((Activity) getParent()).getPath(u) + "/" + name;
        } catch (Exception ignore) { }
        return "";
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Activity a = (Activity) obj;
        if(a.id==0) return super.equals(obj);
        return a.getId()==id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id,name,activityType);
    }

    public Activity getParentFolder() {
		return parentFolder;
	}
	// Recomputes path and idLk, because both depend on the folder chain.
	public void setParentFolder(Activity parentFolder) {
		this.parentFolder = parentFolder;
        definePath();
	}

	public ActivityType getActivityType() {
		return activityType;
	}
	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

    // Evicts the factory's whole shared cache first so the entity is reread from the database; no
    // match or any query error returns null.
    public static Activity find(long id,EntityManager em) {
        em.getEntityManagerFactory().getCache().evictAll();
        try {
            return (Activity) em.createNamedQuery("Activity.find").setParameter("id",id).getSingleResult();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return id+"-"+name;
    }

    // Counts tests with the given mode through all nested folders; a null container returns -1.
    // Example: a folder with two matching tests and a subfolder holding one more gives 3.
    public static int getTestAnz(Activities act,BeurteilungsartGlobal mode) {
        int anz=0;
        if(act==null) return -1;
        for(Activity a:act.getActivities()) {
            if(a.getTest()!=null && a.getTest().getMode()!=null && a.getTest().getMode().equals(mode)) anz++;
            if(a.isFolder()) anz+=getTestAnz(a,mode);
        }
        return anz;
    }

    @Override
    public Activity clone() {
        Activity dest = new Activity();
        dest.id=0;
        dest.activities = new ArrayList<>();
        dest.activityType = activityType;
        dest.name = name;
        dest.visible = visible;
        dest.dokument = dokument;
        if(dokument!=null) if(!dokument.getActivities().contains(dest)) dokument.getActivities().add(dest);
        dest.inetLink = inetLink;
        if(inetLink!=null) inetLink.setActivity(dest);
        dest.project = project;
        if(project!=null) project.setActivity(dest);
        if(test!=null) { dest.test = test.clone();
            dest.test.setActivity(dest);
        }
        return dest;
    }

    // Appends LaTeX for the current dataset (context.getDatasetNr()) to the context's code list;
    // callers clear the list and set the dataset first. Does nothing without a test.
    public void toTEX(TexPrintContext context) {
        String t = "";
        // Formats the points shown in each question header.
        PrintPrecision pp = new PrintPrecision(PrintPrecision.PRECISIONMODE.ABS,2);
        if(getTest()==null) return ;
        Test test = getTest();
        for(TestGruppe gr: test.getTestGruppe()) {
            Vector<TestFrage> fragen = new Vector<>();
            // pick the questions of each grouping that belong to the current dataset
            if(context.getMode().getPrintmode() == Tex.PRINTMODE.PRINTFRAGE) {
                // gruppierung.get(0) requires every grouping to be non-empty.
                for(List<TestFrage> gruppierung:gr.getFragenGruppierungen()) {
                    int anzGruppeGesamt = gruppierung.size();
                    int anz = 1;
                    if(gruppierung.get(0).getGruppeVonFragen()!=null) anz = gruppierung.get(0).getGruppeVonFragen().getAnzahl();
                    for(int i=0;i<anz;i++) {
                        // Rotates through the grouping by dataset so each dataset gets different
                        // questions. Example: 5 questions, anz 2, dataset 3 picks indices (6)%5=1
                        // and (7)%5=2.
                        int nr = (context.getDatasetNr()*anz+i)%anzGruppeGesamt;
                        TestFrage frage = gruppierung.get(nr);
                        fragen.add(frage);
                    }
                }
            } else {
                // Other print modes take every question of the group.
                if (gr.getTestFragen().size() > 0) for (TestFrage q : gr.getTestFragen()) fragen.add(q);
            }
            if (fragen.size() > 0) {
                String klasse = "";
                String geg = "";
                String testNr = "";
                String gruppe = "";
                String datum = "";
                String name = "";
                String prozent = "";
                String note = "";
                String punkte = "";

                // A missing LehrerKlasse, Klasse or Gegenstand throws NullPointerException here;
                // student name, points, percentage and grade stay blank in the header.
                klasse = Tex.stringToTex(getActivity().getLehrerKlasse().getKlasse().getName());
                geg = Tex.stringToTex(getActivity().getLehrerKlasse().getGegenstand().getKuerzel());
                testNr = Tex.stringToTex(getActivity().getName());
                gruppe = Tex.stringToTex(gr.getGruppenBuchstabe());

                Date dat = test.getTestDatum();
                if (dat == null) datum = "";
                else datum = Tex.stringToTex(Datum.toString(dat));
                context.getTexCode().add(Tex.generateTestKopf(geg, klasse, gruppe, testNr, name, datum, punkte, prozent, note));
                context.getTexCode().add(t);
                boolean first = true;
                int bspnr = 0;
                for (TestFrage tq : fragen) {
                    bspnr++;
                    if (!first) context.getTexCode().add("\\vspace{0.5cm}");
                    first = false;
                    Question q = tq.getQuestion();
                    // The question must be loaded for this dataset before its LaTeX is generated,
                    // so values match the chosen dataset.
                    q.loadQuestion(context.getDatasetNr(), context.getTestDataset(), false,context.getLettoConfigDto(),context.getUser() );
                    String pointsSoll = Werte.doubleToString(tq.getPoints(), pp, true);
                    context.getTexCode().add("\\filbreak\n");
                    context.getTexCode().add(Tex.generateBspKopf(bspnr,
                            "Bsp", "{\\color{blue}",
                            pointsSoll, "", context.getMode().isLine()));
                    context.getTexCode().add(q.toTEX(context) + "\n");
                }
                context.getTexCode().add("\n\\newpage");
            }
        }
    }

    // Builds the target name from subject, school year, class, activity name, test number and
    // description joined by "-", writes the .tex file and returns the compiled file; null when
    // there is no test.
    public File generateFile(TexPrintContext context) {
        if(getTest()==null) return null;
        Test test = getTest();
        String p = getLehrerKlasse().getGegenstand().getKuerzel()+"-"+getLehrerKlasse().getKlasse().getSchuljahr().getName()+"-"+getLehrerKlasse().getKlasse().getName()+"-"+getName()+"-"+test.getTestNr()+"-"+test.getBeschreibung();
        context.setZielDateiname(p);
        generateTEX(context);
        return context.compileTex();
    }


    // Overwrites <filename>.tex with preamble, style lines, colour definitions and document start,
    // then the body of every dataset; an IOException is only printed.
    public void generateTEX(TexPrintContext context) {
        try {
            if(getTest()==null) return ;
            String texfile = context.getFilename()+".tex";
            Cmd.GenerateFile(texfile);
            FileWriter fw = new FileWriter(texfile,false);
            fw.write(context.getPp().DocInitTest);
            Vector<String> sty = context.getPp().moodle_sty;
            for(String sy:sty) fw.write(sy+"\n");
            fw.write("\\definecolor{colorangabefehler}{cmyk}{0.3,0.3,0.0,0}\n" +
                    "\\definecolor{colorok}{cmyk}{0.3,0.0,0.3,0}\n" +
                    "\\definecolor{coloroktext}{cmyk}{0.7,0,0.7,0.3}\n" +
                    "\\definecolor{colorteilrichtig}{cmyk}{0.0,0.0,0.3,0}\n" +
                    "\\definecolor{colortextteilrichtig}{cmyk}{0.0,0.12,1,0.5}\n" +
                    "\\definecolor{colorinfo}{cmyk}{0.8,0.2,1,0.2}\n" +
                    "\\definecolor{colorfalsch}{cmyk}{0.0,0.3,0.3,0}\n");
            fw.write(context.getPp().DocStartTest);
            // Clearing the code list before each dataset matters because toTEX only appends;
            // heading and page break are added only when there is more than one dataset.
            for(int ds:context.getMode().getDatasets()) {
                if(context.getMode().getDatasets().size()>1) fw.write("\\textbf{Angabe Nr. "+ds+"}"+"\n\n");
                context.clearTexCode();
                context.setDatasetNr(ds);
                toTEX(context);
                for(String ts:context.getTexCode().toArray(new String[] {})) {
                    fw.write(ts);
                }
                if(context.getMode().getDatasets().size()>1) fw.write("\\newpage\n");
            }
            fw.write("\\end{document}\n");
            fw.close();
        } catch (IOException e) {
            System.out.println("Die Datei konnte nicht geschrieben werden!");
        }
    }

    @Override
    public Klasse getKlasse() {
        LehrerKlasse lk = getLehrerKlasse();
        if(lk==null) return null;
        return lk.getKlasse();
    }

    @Override
    public LehrerKlasse getLehrerKlasse() {
        Activity a = this;
        if(a.getKlassenBeurteilung()!=null) return a.getKlassenBeurteilung().getLehrerKlasse();
        if(a.getBeurteilung()!=null) return a.getBeurteilung().getLehrerKlasse();
        while(a!=null && a.lehrerKlasse==null && a.parentFolder != null) a = a.parentFolder;
        if(a==null) return null;
        return a.lehrerKlasse;
    }

    // rebuilds the folder path and the class id of this activity and all sub-activities
    public void definePath() {
        // Children are rebuilt first; each child's walk reads its ancestors' names, not their
        // paths, so their order does not matter.
        activities.forEach(a->a.definePath());
        path=name;

        if(klassenBeurteilung!=null) idLk = klassenBeurteilung.getLehrerKlasse().getId();
        if(beurteilung!=null) idLk = beurteilung.getLehrerKlasse().getId();

        Activity a = this;
        // The walk stops only at an activity that has a LehrerKlasse and no parent, so it always
        // reaches the root. Example: "T1" in folder "F" (with class, no parent) gives "F/T1"; if
        // "F" has no class the walk steps past the root and yields "/F/T1" with idLk -1.
        while(a!=null && (a.lehrerKlasse==null || a.parentFolder != null)) {
            a = a.parentFolder;
            String p=   path!=null? path:"";
            String name = a!=null? a.name!=null? a.name:"":"";
            path = name+"/"+p;
        }
        idLk=a!=null && a.lehrerKlasse!=null? a.lehrerKlasse.getId():-1;
    }

    // Recomputes path and idLk, which depend on the class at the root.
    public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
        this.lehrerKlasse = lehrerKlasse;
        definePath();
    }

    @Override
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    // Appends the test date, e.g. "Test1 (05.03.2021)"; without a test or date the exception path
    // returns the bare name.
    public String getNameDate() {
        try {
            return name + " ("+ df.format(getTest().getTestDatum())+")";
        } catch (Exception e) {
            return name;
        }
    }

    public String getNamePath() {
        return getNamePath(true);
    }
    // Prepends at most five ancestor names, so deeper levels are dropped from the front.
    public String getNamePath(boolean nameWithDate) {
        Activity a = this;
        String path = nameWithDate ? getNameDate() : name;
        int max = 0;
        while(a.parentFolder!=null&& max < 5) {
            a = a.parentFolder;
            path = a.name + "/" + path;
            max++;
        }
        return path;
    }

    @Override
    public String getName() {
        return name;
    }
    public void setName(String name) {
        // Names longer than 100 characters are cut to their first 99; a null name throws.
        if(name.length()>100) name = name.substring(0,99);
        this.name = name;
        definePath();
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // The folder parent if any, else the class found through getLehrerKlasse.
    public Activities getParent() {
        if(getParentFolder()!=null) return parentFolder;
        else return getLehrerKlasse();
    }

    @Override
    public List<Activity> getActivities() {
        return activities;
    }
    @Override
    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    // Returns this object itself; toTEX uses it to reach the activity's class and name.
    public Activity getActivity() {
        return this;
    }
    public void setActivity(Activity a) {
    }

    public boolean isFolder() {
        // Decided by the type's description text; a missing type gives false here, while the other
        // type checks below throw NullPointerException.
        if(getActivityType()==null) return false;
        return getActivityType().getDescription().equals("Folder");
    }
    public boolean isActivityTest(){
        return getActivityType().getDescription().equals("Test");
    }

    public boolean isDokument() {
        return getActivityType().getDescription().equals("Dokument");
    }

    // Unlike the type checks, depends only on whether a question is attached.
    public boolean isQuestion() {
        return question != null;
    }
    public boolean isLink() {
        return getActivityType().getDescription().equals("InetLink");
    }

    public Dokument getDokument() {
        return dokument;
    }
    public void setDokument(Dokument dokument) {
        this.dokument = dokument;
    }

    public Test getTest() {
        return test;
    }
    public void setTest(Test test) {
        this.test = test;
    }

    // Same field as getInetLink and setInetLink.
    public InetLink getLinks() {
        return inetLink;
    }
    public void setLinks(InetLink inetLink) {
        this.inetLink = inetLink;
    }

    public Project getProject() {
        return project;
    }
    public void setProject(Project project) {
        this.project = project;
    }

    public Beurteilung getBeurteilung() {
        return beurteilung;
    }
    public void setBeurteilung(Beurteilung beurteilung) {
        this.beurteilung = beurteilung;
    }

    public User getErsteller() {
        return ersteller;
    }
    public void setErsteller(User ersteller) {
        this.ersteller = ersteller;
    }

    // Builds this activity and its subtree from XML, ignoring unknown elements; nested Activity
    // elements become children with this as parent. Neither definePath nor the class link is set
    // here.
    public Activity(Activity parent, Node n, XMLconfig conf, LettoConfigDto lettoConfigDto) {
        NodeList c = n.getChildNodes();
        parentFolder = parent;
        for(int i=0;i<c.getLength();i++) {
            Node node= c.item(i);
            if(node.getNodeType()==Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("id")) {
                    id = XMLnode.getIntNode(node);
                }
                if (node.getNodeName().equals(Activity.XMLTAG)) {
                    activities.add(new Activity(this, node, conf, lettoConfigDto));
                }
                if (node.getNodeName().equals("ActivityType")) {
                    activityType = new ActivityType(node, conf);
                }
                if (node.getNodeName().equals("name")) {
                    name = XMLnode.getStringNode(node);
                }
                if (node.getNodeName().equals("Test")) {
                    test = new Test(this, node, conf, lettoConfigDto);
                }
                if (node.getNodeName().equals("question")) {
                    question = new Question(null, node, lettoConfigDto);
                }
                if (node.getNodeName().equals("Dokument")) {
                    // An existing Dokument with the same MD5 replaces the new one, so repeated
                    // imports share one stored document; this needs an EntityManager, otherwise a
                    // RuntimeException is thrown.
                    dokument = new Dokument(this, node, conf);
                    EntityManager em = ConfigApplication.getEntityManager();
                    if(em==null) throw new RuntimeException("Entity-Manager steht nicht zur Verfügung");
                    Dokument docExisting = Dokument.findMD5(dokument.getMd5(),em);
                    if(docExisting!=null) dokument = docExisting;
                }
                if (node.getNodeName().equals("Link")) {
                    inetLink = new InetLink(this, node, conf);
                }
                if (node.getNodeName().equals("visible")) {
                    visible = XMLnode.getBooleanNode(node);
                }
            }
        }
    }

    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
        xml.add(XMLnode.XMLInt(tabs+1,"id",0L));
        for(Activity a:activities) a.toXML(xml,tabs+1,conf);
        activityType.toXML(xml,tabs+1,conf);
        if(dokument!=null) dokument.toXML(xml,tabs+2,conf);
        if(inetLink !=null) inetLink.toXML(xml,tabs+2,conf);
        if(question!=null) question.toXML(xml,tabs+2,conf);
        xml.add(XMLnode.XMLString(tabs+1,"name",name));
        if(test!=null) test.toXML(xml,tabs+2,conf);
        xml.add(XMLnode.XMLBoolean(tabs+1,"visible",visible));
        xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
    }

    public Question getQuestion() {
        return question;
    }
    public InetLink getInetLink() {
        return inetLink;
    }

    public String getPath() {
        return path;
    }
    public int getIdLk() {
        return idLk;
    }
    public void setQuestion(Question question) {
        this.question = question;
    }
    public void setInetLink(InetLink inetLink) {
        this.inetLink = inetLink;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setIdLk(int idLk) {
        this.idLk = idLk;
    }

    public KlassenBeurteilung getKlassenBeurteilung() {
        return klassenBeurteilung;
    }
    public void setKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung) {
        this.klassenBeurteilung = klassenBeurteilung;
    }

}
