package melnoRa.neu;

/** Art des im Fragenbaum ausgewählten Elements */
public enum SelTree { Kategorie, Question, SubQuestion, Test }
