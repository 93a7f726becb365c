/*
 * Gathers the submitted subquestion answers of one test, optionally only from attempts without a
 * user, into a per-attempt answer table and per-subquestion statistics. The constructor feeds each
 * query row through addAnswer into VersuchsInfo, which files the value under its attempt and
 * question in a QuestionInfo. QuestionInfo in turn feeds the shared sqInfo map, where one
 * ErgSubquest per subquestion collects the input of every attempt. Statistics run once all rows
 * are in, and the test's questions are then loaded separately into questionList.
 */
package letto.service;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.testquestion.dto.renderedQuestion.SchieberSetting;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.SQMODE;

import daten.database.Answer;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.database.TestAnswerSubQuestion;
import daten.database.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;

import org.primefaces.model.chart.Axis;
import org.primefaces.model.chart.AxisType;
import org.primefaces.model.chart.BarChartModel;
import org.primefaces.model.chart.ChartSeries;

public class ErgebisAnonym {
    /**
     * Keyed by subquestion id and shared by all attempts, so each ErgSubquest aggregates every
     * attempt's answers; QuestionInfo writes into it through the outer instance.
     */
    private HashMap<Long,ErgSubquest> sqInfo = new HashMap();
    private VersuchsInfo versuchsInfo = new VersuchsInfo();

    /* Liste der Fragen des Tests */
    private List<Question> questionList = new ArrayList<>();

    private void addAnswer(long idTestVersuch, SubQuestion sq, String eingabe) {
        versuchsInfo.addVersuch(idTestVersuch, sq, eingabe);
    }

    public ErgebisAnonym(int idTest, EntityManager em, LettoConfigDto lettoConfigDto, boolean anonym) {
        // With anonym set only attempts whose user is null are read, otherwise all attempts of the
        // test; either way there is one row per subquestion answer, ordered by test question and
        // subquestion name.
        List<Object[]> ret = (anonym)
                ?  em.createQuery("select q.id, td.id, v.id, ta.eingabe, tas from TestVersuch v join v.testDetails td  join td.frage f join f.question q join td.testAntworten ta join ta.antwortenSubquestions tas where v.test.id = :testId and v.user is null order by td.id, tas.subQuest")
                    .setParameter("testId", idTest).getResultList()
                : em.createQuery("select q.id, td.id, v.id, ta.eingabe, tas from TestVersuch v join v.testDetails td  join td.frage f join f.question q join td.testAntworten ta join ta.antwortenSubquestions tas where v.test.id = :testId order by td.id, tas.subQuest")
                    .setParameter("testId", idTest).getResultList();
        long idQ = -1;
        Question q =null;
        SubQuestion sq = null;
        for (Object[] line : ret) {
            // Ordering by td.id keeps the rows of one test question together, so Question.findId
            // runs once per run of rows; sq is reset so the lines below fetch it again.
            if (idQ!=(Long)line[0]) {idQ = (Long)line[0]; q = Question.findId(idQ, em); sq = null;}
            // The ids arrive as Integer; the attempt id widens to long as the VersuchsInfo key.
            int idTestFrage=(Integer)line[1];
            int idTestVersuch=(Integer)line[2];
            String eingabe = (String)line[3];
            TestAnswerSubQuestion tas = (TestAnswerSubQuestion)line[4];
            String sqName = tas.getSubQuest();
            // The subquestion entity is fetched again when the question changes or the row's
            // subquestion name differs from the current one. A null name compares as "".
            if (sq==null) sq = tas.getSubQuestion();
            if (sqName==null) sqName = "";
            if (!sqName.equals(sq.getName())) sq = tas.getSubQuestion();
            // The value goes both into the attempt's QuestionInfo and into the subquestion's
            // ErgSubquest.
            addAnswer(idTestVersuch, sq, tas.getAnswer());
        }
        // Runs only after every row is added, since calcStatistik reads each subquestion's
        // complete erg list.
        sqInfo.values().forEach(sqInfo -> sqInfo.calcStatistik());
        // The question list comes from the test's group structure, independent of which questions
        // received answers.
        questionList = (List<Question>)em.createQuery("select q from Test t join t.testGruppe g join g.testFragen f join f.question q where t.id = :testId ")
                .setParameter("testId", idTest).getResultList();
        questionList.forEach(qu -> qu.loadQuestion(0, "", false, lettoConfigDto, new User()));
    }

    public class QuestionInfo {
        private String name;
        private long id;
        /**
         * One slot per subquestion, in q.getSubQuestions() order, holding what ErgSubquest.add
         * returned, or null while that subquestion has no answer in this attempt.
         */
        private Vector subQuestionInfo = new Vector();
        /**
         * Adds itself to the attempt's list before recording its first answer, so later rows of
         * the same question find it in addVersuch.
         */
        public QuestionInfo(Question q, SubQuestion sq, String eingabe, List<QuestionInfo> akt) {
            name = q.getName();
            id = q.getId();
            akt.add(this);
            addQuestionInfo(q, sq, eingabe);
        }

        public void addInfo(Question q, SubQuestion sq, String eingabe) {
            addQuestionInfo(q, sq, eingabe);
        }

        private void addQuestionInfo(Question q, SubQuestion sq, String eingabe) {
            // Creates the subquestion's aggregator on first sight; every attempt then adds to the
            // same one.
            if (!sqInfo.containsKey(sq.getId())) sqInfo.put(sq.getId(), new ErgSubquest(sq));
            ErgSubquest e = sqInfo.get(sq.getId());
            Object data = e.add(eingabe);
            // The first answer sizes the vector to the question's subquestion count; with
            // subquestions [a, b, c] and a first answer for b it becomes [null, data, null].
            if (subQuestionInfo.isEmpty()) {
                q.getSubQuestions().forEach( x -> subQuestionInfo.add((x.getId() == sq.getId()) ? data : null));
            } else {
                // Later answers overwrite the slot at sq's position, which requires sq to be found
                // in q.getSubQuestions().
                int pos = q.getSubQuestions().indexOf(sq);
                subQuestionInfo.set(pos, data);
            }
        }

        public String toString() {
            return name + ": " + subQuestionInfo.toString();
        }


        public String getName() {
            return this.name;
        }

        public long getId() {
            return this.id;
        }

        public Vector getSubQuestionInfo() {
            return this.subQuestionInfo;
        }

        public void setName( String name ) {
            this.name = name;
        }

        public void setId( long id ) {
            this.id = id;
        }

        public void setSubQuestionInfo( Vector subQuestionInfo ) {
            this.subQuestionInfo = subQuestionInfo;
        }

        public QuestionInfo() {}
    }

    public class VersuchsInfo {
        /**
         * Attempt id to that attempt's QuestionInfo list, in the order its questions were first
         * seen.
         */
        private HashMap<Long, List<QuestionInfo>> versuchsInfo = new HashMap();

        public void addVersuch(long idTestVersuch, SubQuestion sq, String eingabe) {
            if (!versuchsInfo.containsKey(idTestVersuch)) versuchsInfo.put(idTestVersuch, new ArrayList<>());
            List<QuestionInfo> akt = versuchsInfo.get(idTestVersuch);
            Question q = sq.getParent();
            // Linear search by question id, so each question appears at most once per attempt.
            QuestionInfo qi = akt.stream().filter(f -> f.id == q.getId()).findFirst().orElse(null);
            if (qi != null) {
                qi.addInfo(q, sq, eingabe);
            } else {
                new QuestionInfo(q, sq, eingabe, akt);
            }
        }

        /**
         * Header from the first attempt in map order, then one row per attempt. With question A of
         * two subquestions and B of one, the header is ";A;;B" and a row "User1;x;y;z"; null slots
         * print as nothing. Columns line up only if every attempt lists the same questions in the
         * same order.
         */
        public String getVersuche() {
            StringBuilder sb = new StringBuilder();
            if (versuchsInfo.size()==0) return "";
            versuchsInfo.values().stream().findFirst().ifPresent((v) -> {
                for ( QuestionInfo qi : v) {
                    int k = 0;
                    for (Object inf : qi.subQuestionInfo) {
                        sb.append(";");
                        if (k++==0) sb.append(qi.name);
                    }
                }
                sb.append("\n");
            });
            // User numbers follow HashMap iteration order, not attempt ids.
            int i = 1;
            for (List<QuestionInfo> lQi : versuchsInfo.values()) {
                sb.append("User"+ i++);
                int j = 0;
                for (QuestionInfo qi : lQi) {
                    for (Object inf : qi.subQuestionInfo) {
                        sb.append(";");
                        sb.append(inf != null ? inf.toString() : "");
                    }
                }
                sb.append("\n");
            }

            return sb.toString();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            versuchsInfo.forEach((k, questionList) -> {
                sb.append("Versuch " + k + ": ");
                questionList.forEach(qi -> {
                    sb.append(qi.toString()+"");
                    sb.append(";");
                });
                sb.append("\n");
            });
            return sb.toString();
        }

        public void setVersuchsInfo(HashMap<Long, List<QuestionInfo>> versuchsInfo) {
            this.versuchsInfo = versuchsInfo;
        }

        public HashMap<Long, List<QuestionInfo>> getVersuchsInfo() {
            return this.versuchsInfo;
        }
    }

    public class ErgSubquest {
        long idSubquestion;
        SQMODE mode;
        String sliderDef = "";
        /**
         * One entry per add call, in call order; modes outside the switch add nothing.
         */
        List erg = new Vector();
        /**
         * Per answer position, how many inputs marked that position with "1".
         */
        List<Integer> ergMC = new Vector();
        /**
         * Answer id to position 0, 1, 2, ... in getAnswers() order; filled only for MULTICHOICE.
         */
        HashMap<Integer,Integer> zuordnungAntwortMC = new HashMap<>();

        /**
         * Built by calcStatistik; stays null for FREITEXT and MULTICHOICE, which return before it
         * is created.
         */
        private BarChartModel prozentAuswertung;

        public BarChartModel getProzentAuswertung() {
            return this.prozentAuswertung;
        }

        /**
         * Set by calcStatistik from the numeric values; n is the count of entries in erg.
         */
        private double min = 0;
        private double max = 0;
        private double mean = 0;
        private double stdAbw = 0;
        private double n = 0;

        public ErgSubquest(SubQuestion sq) {
            mode = sq.getMode();
            idSubquestion = sq.getId();
            // The first answer's text is the slider definition that calcStatistik passes to
            // SchieberSetting for the value range.
            sliderDef = sq.getFirstAnswer().getText();
            if (mode == SQMODE.MULTICHOICE) {
                int i=0;
                for (Answer a : sq.getAnswers()) zuordnungAntwortMC.put(a.getId(), i++);
            }
        }

        /**
         * Maps the answer id to its position and returns that count; an unknown id or a position
         * beyond ergMC throws inside and yields null.
         */
        public Integer getMcSum(int idAnswer)  {
            try {
                return ergMC.get(zuordnungAntwortMC.get(idAnswer));
            } catch (Exception e) {
                return null;
            }
        }

        public Object add(String eingabe) {
            switch(mode) {
                case MULTICHOICE:
                case SINGLECHOICE:
                    Vector<Boolean> vec = new Vector();
                    int i = 0;
                    // Each "<n>"-separated flag is true only when exactly "1". Example "0<n>1<n>1"
                    // gives [false, true, true] and raises the counts at positions 1 and 2; ergMC
                    // is grown to i+2 entries, here 4.
                    for (String t : eingabe.split("<n>")) {
                        vec.add(t.equals("1"));
                        while (ergMC.size()<=i+1) ergMC.add(0);
                        if (t.equals("1")) ergMC.set(i, ergMC.get(i)+1);
                        i++;
                    }
                    erg.add(vec);
                    return vec;
                case TEXT:
                case REGEXP:
                case FREITEXT:
                    erg.add(eingabe);
                    return eingabe;
                case CALCULATED:
                case SCHIEBER:
                    Object val = CalcErgebnis.parse(eingabe, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
                    erg.add(val);
                    return val;
                default:
                    return "";
            }
        }

        private void calcStatistik() {
            if (this.mode==SQMODE.FREITEXT || this.mode==SQMODE.MULTICHOICE) return;
            int anz = 20;
            int[] verteilung = new int[anz];
            prozentAuswertung = new BarChartModel();
            // An empty erg, or a first entry that is not a CalcErgebnis such as text input, leaves
            // an empty chart and min, max, mean, stdAbw and n untouched.
            if (erg.size()==0) return;
            if (!(erg.get(0) instanceof CalcErgebnis)) return;
            SchieberSetting setting = new SchieberSetting(sliderDef);
            // Bucket width is the slider range split into 20 parts, e.g. 0..100 gives 5.
            double delta = (setting.getMaxVal()-setting.getMinVal())/anz;
            double wert = 0;
            try {
                wert = ( (CalcErgebnis) erg.get(0)).toDouble();
            } catch (Exception ignore) {}
            min = wert;
            max = wert;
            double sum = 0;
            for (Object val : erg) {
                try {
                    // Any entry whose conversion throws counts as 0 for the sum, min and max.
                    wert = ((CalcErgebnis) val).toDouble();
                } catch (Exception ignore) {wert=0;};
                sum = sum+wert;
                if (wert>max) max = wert;
                if (wert<min) min = wert;
            }
            mean = sum/erg.size();
            n=erg.size();
            sum=0;
            for (Object val : erg) {
                try {
                    wert = ((CalcErgebnis) val).toDouble();
                } catch (Exception ignore) { wert=0; };
                // Population standard deviation, divided by N below rather than N-1; values 2 and
                // 4 give mean 3, summed squares 2, stdAbw 1.
                sum = sum+(wert-mean)*(wert-mean);
                try {
                    // The bucket index is counted from getMinVal(). Example with range 0..100,
                    // delta 5: 37 goes to bucket 7, and 100 gives 20, clamped to 19. A negative
                    // index throws and the value is left out of the chart.
                    int i = (int)((wert-setting.getMinVal())/delta);
                    // The cast truncates toward zero, so a value less than one delta below
                    // getMinVal(), e.g. -3 with delta 5, still lands in bucket 0.
                    if( i>=anz ) i=anz-1;
                    verteilung[i]++;
                } catch (Exception ignore) {
                }
            }
            stdAbw = Math.sqrt(sum/erg.size());
            ChartSeries chart = new ChartSeries();
            // Each bar is labelled with its bucket's upper bound, minVal + i*delta for i = 1..20,
            // e.g. "5.0" to "100.0" for range 0..100.
            int i=1;
            for (int proz : verteilung) {
                chart.set((setting.getMinVal()+(i++)*delta)+"", proz);
            }
            Axis xAxis = prozentAuswertung.getAxis(AxisType.X);
            xAxis.setLabel(String.format("%s : %s - %s : %s",setting.getMin(), setting.getMinVal(), setting.getMax(), setting.getMaxVal()));
            xAxis.setTickInterval("20");
            prozentAuswertung.addSeries(chart);
        }

        public long getIdSubquestion() {
            return this.idSubquestion;
        }

        public SQMODE getMode() {
            return this.mode;
        }

        public String getSliderDef() {
            return this.sliderDef;
        }

        public List getErg() {
            return this.erg;
        }

        public List<Integer> getErgMC() {
            return this.ergMC;
        }

        public HashMap<Integer, Integer> getZuordnungAntwortMC() {
            return this.zuordnungAntwortMC;
        }

        public double getMin() {
            return this.min;
        }

        public double getMax() {
            return this.max;
        }

        public double getMean() {
            return this.mean;
        }

        public double getStdAbw() {
            return this.stdAbw;
        }

        public double getN() {
            return this.n;
        }

        public void setIdSubquestion( long idSubquestion ) {
            this.idSubquestion = idSubquestion;
        }

        public void setMode( SQMODE mode ) {
            this.mode = mode;
        }

        public void setSliderDef( String sliderDef ) {
            this.sliderDef = sliderDef;
        }

        public void setErg( List erg ) {
            this.erg = erg;
        }

        public void setErgMC( List<Integer> ergMC ) {
            this.ergMC = ergMC;
        }

        public void setZuordnungAntwortMC( HashMap<Integer, Integer> zuordnungAntwortMC ) {
            this.zuordnungAntwortMC = zuordnungAntwortMC;
        }

        public void setProzentAuswertung( BarChartModel prozentAuswertung ) {
            this.prozentAuswertung = prozentAuswertung;
        }

        public void setMin( double min ) {
            this.min = min;
        }

        public void setMax( double max ) {
            this.max = max;
        }

        public void setMean( double mean ) {
            this.mean = mean;
        }

        public void setStdAbw( double stdAbw ) {
            this.stdAbw = stdAbw;
        }

        public void setN( double n ) {
            this.n = n;
        }
    }

    public HashMap<Long,ErgSubquest> getSqInfo() {
        return this.sqInfo;
    }

    public VersuchsInfo getVersuchsInfo() {
        return this.versuchsInfo;
    }

    public List<Question> getQuestionList() {
        return this.questionList;
    }

    public void setSqInfo( HashMap<Long,ErgSubquest> sqInfo ) {
        this.sqInfo = sqInfo;
    }

    public void setVersuchsInfo( VersuchsInfo versuchsInfo ) {
        this.versuchsInfo = versuchsInfo;
    }

    public void setQuestionList( List<Question> questionList ) {
        this.questionList = questionList;
    }
}
