package at.letto.plugins.codecheck.bewertungSprachen.checkModule;

import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.plugins.codecheck.konfiguration.ModulConfiguration;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.javadoc.Javadoc;
import com.github.javaparser.javadoc.JavadocBlockTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StaticCodeCheckerJava extends StaticCodeChecker {

    /**
     * Names of methods and non-constant variables must start with a lowercase letter or
     * underscore, followed only by word characters.
     */
    private static final Pattern LOWERCASE_VARIABLE_METHOD_REGEX = Pattern.compile("^[a-z_]\\w*$");
    /**
     * Type names must start with an uppercase letter or underscore, followed only by word
     * characters.
     */
    private static final Pattern UPPERCASE_CLASS_INTERFACE_REGEX = Pattern.compile("^[A-Z_]\\w*$");
    /**
     * Constant names may hold only A–Z and underscore, so a digit, as in MAX2, counts as an error.
     */
    private static final Pattern UPPERCASEONLY_CONSTANTS_REGEX = Pattern.compile("^[A-Z_]*$");

    private CompilationUnit cu;
    /**
     * Counter written from the local-variable lambda, which cannot change a local variable;
     * checkNamingConventions resets it and then reuses it as its total error count.
     */
    private int nameErrors;

    public StaticCodeCheckerJava(String program, BewertungConfiguration bewertungConf) {
        super(program, bewertungConf);
    }

    /**
     * When the parse result holds no CompilationUnit, get() throws, and each caller catches this
     * as a parse failure.
     */
    public CompilationUnit parse(String sourcecode) {
        JavaParser jp = new JavaParser();
        ParseResult<CompilationUnit> parseResult = jp.parse(this.programm);
        CompilationUnit cu = parseResult.getResult().get();

        return cu;
    }

    /**
     * Returns the name of the first top-level type, parsing and caching the unit on first use. A
     * parse failure gives an empty string.
     */
    public String getProgramName() {
        if (this.cu == null) {
            try {
                this.cu = parse(this.programm);
            } catch (Exception e) {
                return "";
            }
        }
        return this.cu.getType(0).getNameAsString();
    }

    @Override
    public boolean checkImports() {
        if (this.cu == null) {
            try {
                this.cu = parse(this.programm);
            } catch (Exception e) {
                return false;
            }
        }
        // Allowed entries are reduced to bare names, e.g. "import java.util.*;" becomes java.util.
        ArrayList<String> erlaubteImports = new ArrayList<>();
        for (String imp : bewertungConf.getImports()) {
            imp = imp.replace("import", "");
            imp = imp.replace(" ", "");
            imp = imp.replace(";", "");
            imp = imp.replace(".*", "");
            erlaubteImports.add(imp);
        }
        // An import passes when it equals or merely contains an allowed name, so java.util.List
        // passes through java.util. The first import with no match returns false, and a program
        // with no imports returns true.
        for (ImportDeclaration imp : this.cu.getImports()) {
            String impString = imp.getNameAsString();
            impString = impString.replace("import", "");
            impString = impString.replace(" ", "");
            impString = impString.replace(";", "");
            boolean erlaubt = false;
            for (String erlaubtImp : erlaubteImports) {
                if (erlaubtImp.equals(impString) || impString.contains(erlaubtImp)) {
                    erlaubt = true;
                }
            }
            if (!erlaubt) {
                return false;
            }
        }
        return true;
    }


    @Override
    public Bewertung checkStyle() {
        Bewertung styleBewertung = new Bewertung();
        styleBewertung.setName("Code-Style");
        // The reason list that starts with this name is replaced when parsing fails or when the
        // documentation check runs. If only naming is scored, the list stays as the name alone,
        // and the naming reasons appear only in the sub-result.
        styleBewertung.getBegruendung().add(styleBewertung.getName());
        if (this.cu == null) {
            try {
                this.cu = parse(this.programm);
            } catch (Exception e) {
                List<String> begruendungList = new ArrayList<>();
                String begruendung = "Das Programm konnte aufgrund eines Syntaxfehlers nicht geparsed werden. ";
                begruendungList.add(begruendung);
                double ergebnis = 0;
                double gesamtpunkte = 0;
                // On a parse failure the result is 0 either way. The flag only decides whether
                // both modules' points count as lost (0 of their sum) or the style is left out (0
                // of 0).
                if (bewertungConf.isNotParsableAbzug()) {
                    begruendung = "Deshalb werden alle Punkte für den Code-Style abgezogen.";
                    gesamtpunkte = bewertungConf.getDokumentationConfig().getPunkte() + bewertungConf.getNameConvConfiguration().getPunkte();
                } else {
                    begruendung = "Deshalb wird der Code-Style nicht gewertet.";
                }
                begruendungList.add(begruendung);
                styleBewertung.setBegruendung(begruendungList);
                styleBewertung.setGesamtpunkte(gesamtpunkte);
                styleBewertung.setErgebnis(ergebnis);
                return styleBewertung;
            }
        }
        // A module with 0 or fewer points is skipped entirely. The documentation result is copied
        // in first, so the naming result below is added on top of it.
        if (bewertungConf.getDokumentationConfig().getPunkte() > 0) {
            Bewertung dokuBewertung = checkDoku();
            styleBewertung.setBegruendung(dokuBewertung.getBegruendung());
            styleBewertung.setErgebnis(dokuBewertung.getErgebnis());
            styleBewertung.setGesamtpunkte(dokuBewertung.getGesamtpunkte());
            styleBewertung.getSubbewertungen().add(dokuBewertung);
        }
        if (bewertungConf.getNameConvConfiguration().getPunkte() > 0) {
            Bewertung nameConvBewertung = checkNamingConventions();
            styleBewertung.setErgebnis(nameConvBewertung.getErgebnis() + styleBewertung.getErgebnis());
            styleBewertung.setGesamtpunkte(nameConvBewertung.getGesamtpunkte() + styleBewertung.getGesamtpunkte());
            styleBewertung.getSubbewertungen().add(nameConvBewertung);
        }
        return styleBewertung;
    }

    /**
     * Counts violations per category over the top-level types and their direct members. It then
     * adds only the categories enabled in the configuration to the error total that is turned into
     * points.
     */
    private Bewertung checkNamingConventions() {
        nameErrors = 0;
        int methodenNamenErrors = 0;
        int klassenNamenErrors = 0;
        int instanzVariablenErrors = 0;
        int constanteVariablenErrors = 0;
        int localVariablenErrors = 0;
        boolean packageNameError = false;
        List<String> begruendung = new ArrayList<>();
        Bewertung bewertung = new Bewertung();
        NodeList<TypeDeclaration<?>> types = cu.getTypes();
        for (TypeDeclaration<?> type : types) {
            NodeList<BodyDeclaration<?>> members = type.getMembers();
            Matcher matcher = UPPERCASE_CLASS_INTERFACE_REGEX.matcher(type.getNameAsString());
            if (!matcher.matches()) {
                klassenNamenErrors++;
            }
            for (BodyDeclaration<?> member : members) {
                // walk visits every local variable declaration at any depth inside the member,
                // including nested blocks and lambdas, and checkLocalVariables counts the misnamed
                // ones into nameErrors.
                member.walk(VariableDeclarationExpr.class, e1 -> {
                    checkLocalVariables(e1.getVariables());
                });
                if (member instanceof MethodDeclaration method) {
                    matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(method.getNameAsString());
                    if (!matcher.matches()) {
                        methodenNamenErrors++;
                    }
                } else if (member instanceof FieldDeclaration variable) {
                    // Only static final fields are treated as constants. Only the first declarator
                    // of a field is checked, so "int a, B;" tests just a.
                    if (variable.isStatic() && variable.isFinal()) {
                        matcher = UPPERCASEONLY_CONSTANTS_REGEX.matcher(variable.getVariable(0).getNameAsString());
                        if (!matcher.matches()) {
                            constanteVariablenErrors++;
                        }
                    } else {
                        matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(variable.getVariable(0).getNameAsString());
                        if (!matcher.matches()) {
                            instanzVariablenErrors++;
                        }
                    }
                }
            }
        }
        // The count filled in by the lambda is saved here before nameErrors is reset to hold the
        // sum of the enabled categories.
        localVariablenErrors = nameErrors;
        nameErrors = 0;
        try {
            // A missing package declaration makes get() throw, which the empty catch turns into no
            // package error. The first bad segment, e.g. My in com.My.app, sets a single error no
            // matter how many segments fail.
            String packageName = cu.getPackageDeclaration().get().getNameAsString();
            String[] subNames = packageName.split("\\.");
            for (String subName : subNames) {
                Matcher matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(subName);
                if (!matcher.matches()) {
                    packageNameError = true;
                    break;
                }
            }
        } catch (Exception e) {
        }

        // A category counts only when it has errors and its check is enabled; disabled categories
        // are neither reported nor scored.
        if (klassenNamenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckKlassenNamen()) {
            begruendung.add("Es gibt " + klassenNamenErrors + " Verstöße bei Klassennamen gegen die Java-Name-Conventions.");
            nameErrors += klassenNamenErrors;
        }
        if (methodenNamenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckMethodenNamen()) {
            begruendung.add("Es gibt " + methodenNamenErrors + " Verstöße bei Methodennamen gegen die Java-Name-Conventions.");
            nameErrors += methodenNamenErrors;
        }
        if (constanteVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckKonstantenNamen()) {
            begruendung.add("Es gibt " + constanteVariablenErrors + " Verstöße bei Konstanten Variablennamen gegen die Java-Name-Conventions.");
            nameErrors += constanteVariablenErrors;
        }
        if (instanzVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckInstanzVariablenNamen()) {
            begruendung.add("Es gibt " + instanzVariablenErrors + " Verstöße bei Instanz-variablennamen gegen die Java-Name-Conventions.");
            nameErrors += instanzVariablenErrors;
        }
        if (packageNameError && bewertungConf.getNameConvConfiguration().isCheckPackageNamen()) {
            begruendung.add("Es gibt einen Verstoß der Packagenamen gegen die Java-Name-Conventions.");
            nameErrors++;
        }
        if (localVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckLocalVariablenNamen()) {
            begruendung.add("Es gibt einen Verstoß der lokalen Variablennamen gegen die Java-Name-Conventions.");
            nameErrors += localVariablenErrors;
        }


        bewertung.setName("Name-Conventions");
        // With no reported category the reason is OK. The score still comes from nameErrors, which
        // is 0 here.
        if (begruendung.isEmpty()) {
            begruendung.add("OK");
        }
        bewertung.setBegruendung(begruendung);
        bewertung.setErgebnis(calcErgebnisForStylecheck(bewertungConf.getNameConvConfiguration(), nameErrors));
        bewertung.setGesamtpunkte(bewertungConf.getNameConvConfiguration().getPunkte());
        return bewertung;
    }

    /**
     * Adds one to nameErrors for each declarator in the expression whose name fails the lowercase
     * pattern, so "int A, B;" adds 2.
     */
    private void checkLocalVariables(NodeList<VariableDeclarator> variables) {
        for (VariableDeclarator var : variables) {
            Matcher matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(var.getNameAsString());
            if (!matcher.matches()) {
                nameErrors++;
            }
        }
    }

    /**
     * Counts documentation errors for each top-level type, its methods and its fields;
     * constructors and other member kinds add nothing. Each error also adds one reason, and the
     * count is scored against the documentation configuration.
     */
    private Bewertung checkDoku() {
        int countErrors = 0;
        List<String> begruendung = new ArrayList<>();
        Bewertung bewertung = new Bewertung();
        NodeList<TypeDeclaration<?>> types = cu.getTypes();
        for (TypeDeclaration<?> type : types) {

            // This check rejects only an empty Javadoc comment.
            if (!type.hasJavaDocComment() || type.getJavadocComment().get().parse().toText().isBlank()) {
                countErrors++;
                begruendung.add("Die Klasse " + type.getNameAsString() + " wurde nicht mit gültigem Javadoc dokumentiert.");
            }

            NodeList<BodyDeclaration<?>> members = type.getMembers();
            for (BodyDeclaration<?> member : members) {
                if (member instanceof MethodDeclaration method) {
                    // A method named main with a single String[] parameter is skipped unless the
                    // configuration asks for main to be checked.
                    if (method.getName().toString().equals("main") && method.getParameters().size() == 1 && method.getParameter(0).getType().asString().equals("String[]") && !bewertungConf.getDokumentationConfig().isCheckMainMethod()) {
                        continue;
                    }
                    Optional<JavadocComment> comment = method.getJavadocComment();
                    if (comment.isPresent()) {
                        Javadoc currentComment = comment.get().parse();
                        if (currentComment.getDescription().isEmpty()) {
                            countErrors++;
                            begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Allgemeine Beschreibung.");
                        }
                        // A return type other than void, compared without case, needs an @return
                        // tag whose content is non-empty and whose text form is longer than two
                        // characters. Without one, the method gets one error and its parameter
                        // tags are not checked.
                        if (!method.getTypeAsString().toLowerCase().equals("void")) {
                            boolean containsReturn = false;
                            for (JavadocBlockTag tag : currentComment.getBlockTags()) {
                                if (tag.getType().equals(JavadocBlockTag.Type.RETURN)) {
                                    if (!tag.getContent().isEmpty() && tag.getContent().toString().length() > 2) {
                                        containsReturn = true;
                                    }
                                }
                            }
                            if (!containsReturn) {
                                countErrors++;
                                begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung des Return-Values.");
                                continue;
                            }
                        }
                        int numParams = method.getParameters().size();
                        if (numParams > 0) {
                            // When a method has parameters but no block tags at all, one error is
                            // counted and the tag loop is skipped.
                            if (currentComment.getBlockTags().isEmpty()) {
                                countErrors++;
                                begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung der Parameter.");
                                continue;
                            }
                            // Each @param tag present must name a real parameter and carry text.
                            // The first tag that fails adds one error and ends the check for this
                            // method, so later tags are not examined.
                            for (JavadocBlockTag tag : currentComment.getBlockTags()) {
                                if (tag.getType().equals(JavadocBlockTag.Type.PARAM)) {
                                    boolean containsParam = false;
                                    for (Parameter param : method.getParameters()) {
                                        // A @param tag without a name gets an empty name from the
                                        // parser, so it matches no parameter.
                                        if (param.getNameAsString().equals(tag.getName().get())) {
                                            containsParam = true;
                                        }
                                    }
                                    if (!containsParam) {
                                        countErrors++;
                                        begruendung.add("Die Methode " + method.getNameAsString() + " enthält die Beschreibung des Parameters: " + tag.getName().get() + " welche keinen Parameter der Methode beschreibt.");
                                        break;
                                    }
                                    if (tag.getContent().isEmpty() || tag.getContent().toString().length() <= 2) {
                                        countErrors++;
                                        begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung des Parameters: " + tag.getName().get());
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // A method without Javadoc gets the description error plus at most one
                        // more: missing parameter docs if it has parameters, otherwise missing
                        // return docs if it does not return void.
                        countErrors++;
                        begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Allgemeine Beschreibung.");
                        if (method.getParameters().size() > 0) {
                            countErrors++;
                            begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung der Parameter.");
                        } else if (!method.getTypeAsString().toLowerCase().equals("void")) {
                            countErrors++;
                            begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung des Return-Values.");
                        }
                    }
                } else {
                    if (member instanceof FieldDeclaration variable) {
                        // A field without Javadoc, or with Javadoc that is blank as text, is one
                        // error; it is labelled as a class variable when static and as an instance
                        // variable otherwise, naming only its first declarator.
                        if (!variable.hasJavaDocComment() || variable.getJavadocComment().get().parse().toText().isBlank()) {
                            countErrors++;
                            String variablenTyp = "Instanzvariable";
                            if (variable.isStatic()) {
                                variablenTyp = "Klassenvariable";
                            }
                            begruendung.add("Die " + variablenTyp + " " + variable.getVariable(0).getNameAsString() + " wurde nicht mit gültigem Javadoc dokumentiert.");
                        }
                    }
                }
            }

        }

        bewertung.setName("Dokumentation");
        // OK is added only when no error was recorded; the score below uses countErrors, not the
        // length of this list.
        if (begruendung.isEmpty()) {
            begruendung.add("OK");
        }
        bewertung.setBegruendung(begruendung);
        bewertung.setErgebnis(calcErgebnisForStylecheck(bewertungConf.getDokumentationConfig(), countErrors));
        bewertung.setGesamtpunkte(bewertungConf.getDokumentationConfig().getPunkte());

        return bewertung;
    }



    /**
     * Maps an error count to points. No errors give full points. Up to teilpunkte errors scale
     * linearly, e.g. 10 points, teilpunkte 5 and 2 errors give 10/5·(5-2) = 6. Counts above
     * teilpunkte but not above maxFehler give 0, and counts above both give -|abzug|. With
     * teilpunkte 0, any error skips the linear branch.
     */
    private double calcErgebnisForStylecheck(ModulConfiguration config, int errors) {
        double ergebnis = 0;
        if (errors == 0) {
            ergebnis = config.getPunkte();
        } else if (errors <= config.getTeilpunkte()) {
            ergebnis = ((double) config.getPunkte() / config.getTeilpunkte()) * (config.getTeilpunkte() - errors);
        } else if (errors > config.getMaxFehler()) {
            ergebnis = -Math.abs(config.getAbzug());
        }
        return ergebnis;
    }

}
