package at.letto.tools.enums;

/** Fragetypen mit ihrem Namen im Moodle-XML-Format */
public enum QuestionType {
    MoodleMultichoice("multichoice"), MoodleTrueFalse("truefalse"), MoodleShortAnswer("shortanswer"),
    MoodleNumerical("numerical"), MoodleCalculated("calculated"), MoodleCalculated_Simple("calculatedsimple"),
    MoodleCalculated_Multi("calculatedmulti"), MoodleMatching("matching"), MoodleRandomsMatch("randomsamatch"),
    /**
     * Moodle names must stay unique, because getType returns the first match.
     */
    MoodleEssay("essay"), MoodleDescription("description"), MoodleCloze("cloze"), MoodleClozeCalc("clozecalc");

    private final String moodleName;

    QuestionType(String moodleName) {
        this.moodleName = moodleName;
    }

    /** Name des Fragetyps im Moodle-XML-Format */
    public String getMoodleName() { return moodleName; }

    /** Fragetyp zum Moodle-Namen oder zum Namen der Konstante, null wenn unbekannt */
    public static QuestionType getType(String typ) {
        if (typ == null) return null;
        for (QuestionType q : values())
            if (q.moodleName.equalsIgnoreCase(typ.trim()) || q.name().equalsIgnoreCase(typ.trim())) return q;
        return null;
    }
}
