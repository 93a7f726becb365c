package letto.config.application;
import at.letto.config.LeTToProperties;
import at.letto.globalinterfaces.ImageService;
import at.letto.lti.service.LTIservice;
import at.letto.service.base.BaseImageService;
import at.letto.service.base.TempImageService;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.LogService;
import at.letto.tools.enums.JS_Library_Status;
import at.letto.tools.threads.LettoTimer;
import at.letto.tools.threads.TimerCall;
import daten.database.Cpu;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import letto.components.Msg;

@Named(value = "configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {

    public static ImageService imageService;
    public static ImageService pluginImageService;
    public static ImageService fotoImageService;
    public static TempImageService pluginTempImageService;
    private String forcedJsPath;          // Pfad auf andere Library-Files, überschreibt jsPathLocal
    public static String tempWebPath;
    public static String tempFilePath;
    public static LeTToProperties leTToProperties = null;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    private Vector<Double> cpuTimeCurrent = new Vector<>();
    private OperatingSystemMXBean osBean;
    private static Method sytemCPU;
    private int count = 0;
    private String applicationName = "";
    private WatchdogConfig watchdogConfig;
    private boolean watchdogStarted;

    private String serverPath;
    private String jsPathLocal;
    private String jsPathLocalTemp;

    LTIservice ltiService = null;

    String msg = "";

    int countCpuErr = 0;

    /**
     * Without an LTI service nothing is configured. A watchdog info string that cannot be parsed
     * leaves watchdogConfig null, so nothing is activated.
     */
    public void startWatchdog() {
        if (ltiService==null) {
            Msg.err("LTI-Service nicht gestartet!","Watchdog konnte nicht gesetzt werden!");
            return;
        }
        //watchdog info abrufen
        watchdogConfig=null;
        try {
            watchdogConfig=(WatchdogConfig) JSON.jsonToObj(getWatchdogInfo(),WatchdogConfig.class);
        } catch (Exception e) {}
        if (watchdogConfig!=null) {
            // Time and URL are stored in the config service before the reachability test, so they
            // stay set even when the URL cannot be reached.
            getConfigService().setWatchdogTime(watchdogConfig.getTimeSeconds());
            getConfigService().setWatchdogURL(watchdogConfig.getCheckurl());
            if (!ltiService.testLettoWatchdog(watchdogConfig.getCheckurl())) {
                Msg.err("Watchdog URL ist nicht erreichbar!!","Watchdog konnte nicht gesetzt werden!");
                return;
            }
            watchdogStarted=ltiService.activateLettoWatchdog(watchdogConfig.getTimeSeconds(),watchdogConfig.getCheckurl());
        }
        // watchdogStarted keeps its earlier value when no config was read.
        if (watchdogStarted) msg += ok("Watchdog gestartet");
    }
    public void stopWatchdog() {
        // Only a watchdog this bean activated is deactivated.
        if (watchdogStarted && ltiService!=null) ltiService.deactivateLettoWatchdog();
    }

    /**
     * Only the exact, case-sensitive value "true" counts. A missing property means false.
     */
    public boolean isDocker() {
        return leTToProperties.propertyString("docker")!=null && leTToProperties.propertyString("docker").equals("true");
    }

    public boolean isEditFrontend() {
        return leTToProperties.propertyString("useEdit")!=null && leTToProperties.propertyString("useEdit").equals("true");
    }

    /**
     * Java Script Libraries
     **/

    private List<JavascriptLibrary> javascriptLibs = new Vector<>();
    private List<JavascriptLibrary> cssLibs = new Vector<>();
    public void initJavascriptLibraries(String serverpath, Boolean initWebserver) {
        // Wenn leTTo auf dem eigenen Web-Server installiert wurde, dann sollen die Javascript-Libraries ebenfalls auf dem eigenen Server
        // lokal installiert werden. Die verwendeten Pfade stehen in den Properties
        //      javascriptFilesystemPath
        //      javascriptWebPath
        javascriptLibs = new Vector<>();
        // wenn docker, dann werden alle Javascript-Libs über URLs auf dem Server geladen,
        // beim eigenen Server werden die Libs bei Überprüfung des Servers lokal heruntergeladen
        String server="https://" + serverpath;
        String server_name=leTToProperties.propertyString("server_name");
        // server_name, when set, replaces the request server in the library URLs.
        if (!Cmd.isEmpty(server_name)) server = "https://" + server_name;
        // In Docker the libraries are used from the server URLs and the method returns before any
        // local check or download.
        if (isDocker()) {
            // URLs ungeändert verwenden
            javascriptLibs.add(new JavascriptLibrary(server,"/js/literallycanvas/react-with-addons.js"));
            javascriptLibs.add(new JavascriptLibrary(server,"/js/literallycanvas/react-dom.js"));
            javascriptLibs.add(new JavascriptLibrary(server,"/js/literallycanvas/js/literallycanvas.min.js"));
            cssLibs.add(new JavascriptLibrary(server,"/js/literallycanvas/css/literallycanvas.css"));
            javascriptLibs.add(new JavascriptLibrary(server,"/js/mathjax/MathJax.js?config=TeX-MML-AM_CHTML"));
            javascriptLibs.add(new JavascriptLibrary(server,"/js/google-code-prettify/1.0.5/bin/run_prettify.min.js"));
            return;
        }
        // sonst lokale Installation
        javascriptLibs.addAll(getJavascriptLibsPlugins());
        // The local web server is set up only on request and only when no forced path is set.
        if (initWebserver && forcedJsPath.isEmpty()) initLocalWebserver(serverpath);
        if (!forcedJsPath.isEmpty()) {
            // Override Webpath fuer die JSlibraries
            jsPathLocal=forcedJsPath;
        }
        String mathjaxPath=leTToProperties.propertyString("mathjaxPath");
        if (Cmd.isEmpty(mathjaxPath))
        {
            // The CDN fallback is added only when no plugin library already has this name, so it
            // is never listed twice.
            if (!javascriptLibs.stream().anyMatch(l -> l.getName().equals("mathjax/MathJax.js?config=TeX-MML-AM_CHTML"))) {
                javascriptLibs.add(new JavascriptLibrary("https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/",
                        "mathjax/MathJax.js?config=TeX-MML-AM_CHTML", "MathJax.js?config=TeX-MML-AM_CHTML"));
            }
        }
        else {
            javascriptLibs.add(new JavascriptLibrary("https://"+mathjaxPath,"MathJax.js?config=TeX-MML-AM_CHTML"));
        }
        if (!javascriptLibs.stream().anyMatch(l -> l.getName().equals("google-code-prettify/run_prettify.js"))) {
            javascriptLibs.add(new JavascriptLibrary("https://downloads.example/download/public/javascript/",
                    "google-code-prettify/run_prettify.js"));
        }

        // Pfade entsprechend anpassen
        javascriptLibs.forEach(lib -> {
            try {
                // With a forced path every library is marked LOCAL without checking. Otherwise a
                // library is LOCAL only when its file answers under jsPathLocalTemp. An exception
                // leaves the status unchanged.
                if (!forcedJsPath.isEmpty()||Download.checkUrl(jsPathLocalTemp + lib.getName(), Protokoll.HTTPS)!=null) {
                    lib.setLocal(JS_Library_Status.LOCAL);
                }
            } catch (Exception e) {}
        });
        getPluginCss().forEach(lib -> {
            try {
                if (Download.checkUrl(jsPathLocalTemp + lib.getName(), Protokoll.HTTPS)!=null) {
                    lib.setLocal(JS_Library_Status.LOCAL);
                } else Download.state +=lib.getName();
            } catch (Exception e) {}
        });

        // Code-Prettify nachladen, wenn es lokal nicht verfügbar ist
        if (Download.checkUrl(jsPathLocalTemp + "google-code-prettify/run_prettify.js"
                , Protokoll.HTTPS) == null)
            downloadCodePrettifyLibs();

        try {
            String jsPath = leTToProperties.propertyString("javascriptWebPath");
            String path = "https://"+serverpath + jsPath;

            if (!Download.state.isEmpty()) Download.state+=" nicht lokal verfügbar.<br/>Sie können hier die Biblitheken lokal installieren!";
        } catch (Exception e) {e.printStackTrace();}

    }

    private String loadWebPath(String server) {
        String jsPath = leTToProperties.propertyString("javascriptWebPath");
        String webpath = "https://"+server + jsPath;
        webpath = webpath + (webpath.endsWith("/") ? "" : "/");
        return webpath;
    }

    /**
     * Returns null when the directory is missing, even if mkdirs creates it on this call. It tries
     * the server path first, then localhost.
     */
    private Protokoll localWebServerProtokoll () {
        String filepath = get("javascriptFilesystemPath", null).getText();
        filepath = filepath+(filepath.endsWith("/") ? "":"/");
        File f = new File(filepath);
        if (!f.isDirectory()) {
            // versuche directory zu erstellen
            if (!f.mkdirs()) Download.state="Der Pfad '"+filepath+"' ist nicht verfügbar! <br/>" +
                    "Bitte kontrollieren Sie die entsprechenden Einstellungen und das Filesystem.";
            return null;
        }
        try {
            // check auf den WEB-Server auf dem leTTo läuft
            String webpath = loadWebPath(serverPath+"");
            Protokoll prot = Download.checkUrl(webpath+"test.txt", Protokoll.HTTPS);
            if (prot!=null) return prot;
            // 2) test auf localhost
            webpath = loadWebPath("localhost");
            return Download.checkUrl(webpath+"test.txt", Protokoll.HTTPS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a HEAD request. Only status 200 is true, and any exception gives false.
     */
    public static boolean isValid(String url) {
        try {
            // ohne curl
            URL ur = new URL(url);
            HttpURLConnection huc = (HttpURLConnection) ur
                    .openConnection();
            huc.setRequestMethod("HEAD");

            int responseCode = huc.getResponseCode();

            if (responseCode == 200) return true;

        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Needs a current Faces request. It writes an empty test.txt and reads it back over the web
     * path. Returns the directory with a trailing slash, or null with the reason in
     * Download.state. A directory created on this call also yields null.
     */
    private String prepareDownload() {
        String filepath = get("javascriptFilesystemPath",null).getText();
        filepath = filepath+(filepath.endsWith("/") ? "":"/");
        String jsPath = leTToProperties.propertyString("javascriptWebPath");
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        String webpath = "https://"+request.getServerName() + jsPath;
        webpath=webpath+(webpath.endsWith("/") ? "":"/");

        File f = new File(filepath);
        if (!f.isDirectory()) {
            // versuche directory zu erstellen
            if (!f.mkdirs()) Download.state="Der Pfad '"+filepath+"' ist nicht verfügbar! <br/>" +
                    "Bitte kontrollieren Sie die entsprechenden Einstellungen und das Filesystem.";
            return null;
        }
        try { // einfaches test.txt auf filepath schreiben
            new FileWriter(filepath+"test.txt").close();
            // test.txt auch über Webserver verfügbar
            if (Download.checkUrl(webpath+"test.txt", Protokoll.HTTPS)!=null) {
                return filepath;
            } else {
                Download.state="Testdaten wurden erfolgreich auf '"+filepath+"test.txt' geschrieben <br/>" +
                        "Die Testdatei konnten aber nicht nicht korrekt gelesen werden von: <b>"+webpath+"test.txt </b>";
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Download.state="Der Pfad '"+webpath+"' ist nicht korrekt verfügbar! <br/>" +
                    "Die Testdatei konnte nicht korrekt geschrieben werden: "+filepath+"test.txt";
            return null;
        }
    }

    public void downloadJsLibs() {
        String filepath= prepareDownload();
        if (filepath==null) return;

        if (!Download.downloadJsLibs(filepath)) {
            return;
        }
        // The server name is taken from the current request before the libraries are rebuilt.
        serverPath = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest()).getServerName();
        initJavascriptLibraries(serverPath, false);
    }

    public void downloadCodePrettifyLibs() {
        String filepath= prepareDownload();
        if (filepath==null) return;

        if (!Download.downloadJsLibCodePrettify(filepath)) return;
        serverPath = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest()).getServerName();
        initJavascriptLibraries(serverPath, false);
    }

    public String getStatus() {
        return Download.state;
    }
    public void setStatus(String msg) {
        Download.state = msg;
    }

    public String getJavascriptFilePath() {
        return get("javascriptFilesystemPath",null).getText();
    }
    public void setJavascriptFilePath(String path) {
    }

    public String getJavascriptWebPath() {
        return leTToProperties.propertyString("javascriptWebPath");
    }
    public void setJavascriptWebPath(String path) {
    }

    /**
     * Bildverwaltung.
     * Initialisierung über einen Timer ausführen, damit ein Hängenbleiben abgebrochen wird
     */
    public void initImageService() {
        msg = "";
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        String server = context.getRequestServerName();
        // TimerCall finds initImagesFromWeb by name and runs it under the OnMaxima timer, so a
        // hanging image setup is cut off. Renaming that method breaks this call.
        TimerCall.CallResult ret = TimerCall.exec(this,LettoTimer.getOnMaximaTimer(), "initImagesFromWeb",new Object[]{server});
        if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung der Bildverwaltung (Timer-Abbruch)");
        else msg += ok("Initialisierung der Bildverwaltung OK");
    }

    /**
     * Each of the four services is built in its own try, so one failure only appends an error to
     * msg and the rest are still set up. The green text is shown only when msg is still empty at
     * the end.
     */
    public String initImagesFromWeb(String server) {
        String imgPath = leTToProperties.propertyString("pathImages");
        // The trailing slash lets the derived paths be appended directly, e.g. "/img" becomes
        // "/img/plugins/".
        if (!imgPath.endsWith("/")) imgPath=imgPath+"/";

        String webPath = leTToProperties.propertyString("webPathImages");

        String school = getMicroServiceConfiguration().getSchule();
        // A non-empty school gets a leading slash, so imgPath "/img/" and school "abc" give the
        // photo path "/img/photos/abc". An empty school gives "/img/photos".
        if (school.length()>0) school = "/"+school;
        String imgPathPlugins = leTToProperties.propertyString("pathImagesPlugins");
        // A set property always wins. Only a missing (null) property falls back to a folder under
        // imgPath.
        if (imgPathPlugins == null) imgPathPlugins = imgPath + "plugins/";
        String tempImgPathPlugins = imgPathPlugins + "tmp/";
        String imgPathPhotos = leTToProperties.propertyString("pathImagesPhotos");
        if (imgPathPhotos == null) imgPathPhotos = imgPath + "photos"+school;
        String webPathPlugins = leTToProperties.propertyString("webPathImagesPlugins");
        if (webPathPlugins == null) webPathPlugins = webPath + "plugins/";
        String tempWebPathPlugins = webPathPlugins + "tmp/";
        if (tempWebPathPlugins == null) webPathPlugins = webPath + "plugins/tmp/";
        String webPathPhotos = leTToProperties.propertyString("webPathImagesPhotos");
        if (webPathPhotos == null) webPathPhotos = webPath + "/photos"+school;
        msg += ok(String.format("Request-Server-Name: %s", server));
        // Only the request server name is prefixed here, with no scheme.
        String imgWeb = server + webPath;
        msg += ok(String.format("Pfad am Filesystem: %s, Web-Path: %s", imgPath, imgWeb));
        try {
            imageService = new BaseImageService(imgPath, imgWeb, true);
            LogService.logToTmpFile("Init ImageService: imgPath: " + imgPath + ", Url-Path: " + imgWeb);
            msg += ok("Image-Service: OK");
        } catch (Exception e) {
            msg += err(("Image-Service: Fehler: ") + e.getMessage());
        }
        try {
            pluginImageService = new BaseImageService(imgPathPlugins, server + webPathPlugins, true);
            LogService.logToTmpFile("Init Plugin-ImageService: imgPath-Plugins: " + imgPathPlugins + ", Url-Path-Plugins: " + server + webPathPlugins);
            msg += ok("Plugin-Image-Service: OK");
        } catch (Exception e) {
            msg += err(("Image-Service für Plugins: Fehler: ") + e.getMessage());
        }
        try {
            fotoImageService = new BaseImageService(imgPathPhotos, server + webPathPhotos, false);
            LogService.logToTmpFile("Init Foto-ImageService: imgPath-Fotos: " + imgPathPhotos + ", Url-Path-Fotos: " + server + webPathPhotos);
            msg += ok("Schülerfotos-Image-Service: OK");
        } catch (Exception e) {
            msg += err(("Image-Service für Schülerfotos: Fehler: ") + e.getMessage());
        }
        try {
            // The temp file name holds the current time in milliseconds, as "tmp" + millis +
            // ".png".
            pluginTempImageService = new TempImageService(tempImgPathPlugins, server + tempWebPathPlugins, "tmp" + new Date().getTime() + ".png");
            LogService.logToTmpFile("Init Temp-Plugin-ImageService: imgPath: " + tempImgPathPlugins + ", Url-Path-Plugins: " + server + tempWebPathPlugins);
            msg += ok("Plugin-Image-Service: OK");
        } catch (Exception e) {
            msg += err(("Image-Service für Plugins: Fehler: ") + e.getMessage());
        }
        tempWebPath = server + webPath + "/plugins/temp";
        tempFilePath = imgPath + "/plugins/temp";
        Messages.msgImages = msg.isEmpty()?"<div style='color:green'>Image-Test-File konnte vom Web-Server geladen werden.</div>"
                                                    +"<div style='color:green'>Bildverwaltung OK</div>":"<div style='color:red'> "+msg+"</div>";
        return Messages.msgImages;
    }

    public String getMsgImages() {
        return Messages.msgImages;
    }
    public void setMsgImages(String msg) {
        Messages.msgImages=msg;
    }

    /**
     * "/opt/letto" is used only when the lookup throws. A null result is returned as it is.
     */
    public String getScriptPath() {
        try {
            return leTToProperties.propertyString("script_path");
        }
        catch (Exception e) {
            return "/opt/letto";
        }
    }

    /**
     * Deletes the file named by WatchdogFile plus "." and the lower-cased application name, e.g.
     * "/tmp/wd" and "Letto" give "/tmp/wd.letto". Does nothing while either part is empty, and
     * errors are swallowed.
     */
    public void watchDog() {
        try {
            String filename = leTToProperties.propertyString("WatchdogFile");
            String app = applicationName.trim().toLowerCase();
            if (filename!=null && filename.length()>0 && app.length()>0) {
                filename += "."+app;
                File f = new File(filename);
                if (f.exists()) f.delete();
            }
        } catch (Exception e) {}
    }

    /**
     * Returns the current load, or null when reading it or storing the mean fails.
     */
    public Double saveCPU() {
        Double load = null;
        try {
            load = (Double) sytemCPU.invoke(osBean);
        } catch (Exception e1) {
            return null;
        }

        try {
            cpuTimeCurrent.add(load);
            while (cpuTimeCurrent.size() > 60) cpuTimeCurrent.remove(0);
            // count holds calls since the last write. Only every 60th call runs the watchdog and
            // stores the mean of the window, e.g. 60 samples summing to 1.2 store 0.02.
            if (++count < 60) {
                return load;
            }
            watchDog();  // Watchdog für diese App ausführen
            count = 0;
            double mean = 0;
            for (Double x : cpuTimeCurrent) mean += x;
            // A sample was just added, so the size is at least 1 and the division cannot be by
            // zero.
            mean /= cpuTimeCurrent.size();
            Cpu cpu = new Cpu(new Date(), mean, applicationName);
            try {
                utx.begin();
                em.persist(cpu);
                utx.commit();
            } catch (Exception e) {
                try {
                    // Rollback errors are ignored because the transaction may already be inactive.
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                }
                System.out.println("CPU kann nicht geschrieben werden!");
                countCpuErr++;
                // countCpuErr is reset only here, never after a successful write, so the third
                // failed write since the last reset triggers restartDatabase, even if successful
                // writes came in between.
                if (countCpuErr > 2) {
                    System.out.println("Schreibzugriff auf SQL-Server wegen hängender Transaktion nicht möglich!");
                    try {
                        restartDatabase();
                    } catch (Exception ex) {
                        System.out.println("Datenbank neu starten nicht erfolgreich!!");
                    }
                    countCpuErr = 0;
                }
                return null;
            }
        } catch (Exception e1) {
            return null;
        }
        return load;
    }
}
