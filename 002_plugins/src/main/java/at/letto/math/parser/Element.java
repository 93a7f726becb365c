package at.letto.math.parser;

import at.letto.math.parser.parse.Parseable;

/** Element des Parserbaums bzw. registrierter Prototyp eines Elements */
public abstract class Element implements Cloneable {

    /** Text des Elements: Symbol, Name oder Zahl */
    protected String text;
    /** Prototyp des zu erzeugenden Objekts */
    protected Parseable parseable;
    protected String help;
    /** vom Parser erzeugtes Objekt */
    protected Parseable parseableObject;

    protected Element(String text, Parseable parseable, String help) {
        this.text = text; this.parseable = parseable; this.help = help;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    String getHelp() { return help; }
    public Parseable getParseableObject() { return parseableObject; }

    /** erzeugt aus dem Prototyp das Objekt zu diesem Element (die Kinder müssen schon ihre Objekte haben) */
    void createParseableObject(Parseable prototyp) {
        // Without a prototype no object is created, and parseableObject keeps its previous value.
        if (prototyp == null) return;
        try {
            Parseable p;
            // neues Objekt der Klasse des Prototyps, nur ohne öffentlichen Konstruktor wird geklont
            try { p = prototyp.getClass().getConstructor().newInstance(); } catch (ReflectiveOperationException ex) { p = (Parseable) prototyp.clone(); }
            // The check runs before the object is stored, so if it throws, the element is not
            // linked to the new object.
            p.checkElement(this);
            parseableObject = p;
            p.setParserElement(this);
        } catch (CloneNotSupportedException e) {
            throw new FormelParserException("Objekt zu " + text + " kann nicht erzeugt werden");
        }
    }

    /** tiefe Kopie des Elementbaums */
    public Element copy() {
        try {
            // super.clone is shallow; copyChildren then replaces the child references, so the copy
            // shares no subtree with the original.
            Element e = (Element) super.clone();
            e.copyChildren();
            return e;
        } catch (CloneNotSupportedException ex) {
            throw new FormelParserException("Element kann nicht kopiert werden");
        }
    }

    /**
     * Elements without children keep the shallow clone; subclasses with children override this to
     * copy them.
     */
    protected void copyChildren() { }

    /**
     * Null children, for example empty separator parts, stay null in the copy.
     */
    protected static Element copy(Element e) { return e == null ? null : e.copy(); }

    @Override
    public String toString() { return text; }
}
