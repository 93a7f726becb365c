package at.letto.testquestion.dto.renderedQuestion;

import at.letto.data.dto.tests.TestDetailDto;

import java.io.File;

public class FileOnFileSystemDto {
    private String name;
    private String path;

    private boolean korr;
    // liefert die Kurzbezeichnung für die Anzeige
    public String getAbk() {
        // A name of up to 18 characters is shown whole; a longer one as its first 5 characters,
        // "...", and its last 10.
        if (name.length() <= 18) return name;
        return name.substring(0,5)+"..."+name.substring(name.length()-10);
    }

    public FileOnFileSystemDto(String path,TestDetailDto td) {
        this.path = path;
        File f = new File(path);
        // Only a forward-slash path segment starting with "korr_" marks the file as a correction.
        korr = ( path.contains("/korr_"));
        String fi = f.getName();
        String tdK = td.getId()+"_";
        // entfernen führende Aufgabenid
        int pos = fi.indexOf(tdK);
        if (pos>0) {
            pos = pos+tdK.length();
            fi = fi.substring(pos);
        }
        // This is a regex replace of every "_<id>". With id 12, "_123" becomes "3".
        name = fi.replaceAll("_"+td.getId(),"");
    }

    /**
     * Getter
     */
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isKorr() {
        return korr;
    }

    /**
     * Setter
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setKorr(boolean korr) {
        this.korr = korr;
    }
}
