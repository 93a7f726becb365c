"""Online tests (issue #15): the teacher sets up, supervises and evaluates tests through the test tree, the test
dialogs and the test pages of main.xhtml; the student's side goes through the role switch (roles.py).
A test needs an online test mode of the school's grading schema: the teacher marks the grading types as online
tests on his "Beurteilung" page, on the grading schema that schooldata.py makes through the program's screens."""
import datetime
import html
import io
import re
import unittest
import zipfile

import lettoclient
import roles
import schooldata
import test_questions

act = roles.act
COURSE, OTHER = roles.CLASSES[0] + " " + roles.SUBJECTS[0][0], roles.CLASSES[1] + " " + roles.SUBJECTS[1][0]
TODAY = datetime.date.today().strftime("%d.%m.%Y")
MODES = {"Test": (), "Hausübung": ("checkPossible",), "Allgemeines": ("anonym",)}


def tree(page, tree_id):
    """label -> row key of the nodes of one p:tree of the page"""
    part = page[page.find('id="%s"' % tree_id):]
    part = part[:part.find("</ul></div>") + 1] if "</ul></div>" in part else part
    nodes = {}
    for key, label in re.findall(r'data-rowkey="([^"]+)".*?ui-treenode-label[^>]*>(?:<[^>]+>)*([^<]*)<', part, re.S):
        nodes.setdefault(html.unescape(label).strip(), key)
    return nodes


def choose(session, form, tree_id, label):
    """selects a node of a p:tree of the form (ajax select event)"""
    nodes = tree(session.page, form + ":" + tree_id)
    if label not in nodes:
        raise AssertionError("%s not in tree %s: %s" % (label, tree_id, list(nodes)))
    key = nodes[label]
    return act(session, form, tree_id, event="select", **{form + ":" + tree_id + "_selection": key,
                                                          form + ":" + tree_id + "_instantSelection": key})


def text(page):
    return html.unescape(re.sub(r"\s+", " ", re.sub(r"<script.*?</script>|<[^>]+>", " ", page, flags=re.S)))


def test_row(name):
    rows = lettoclient.sql("SELECT t.ID, a.ID, t.PASSWORD, t.DONTLEAVE, t.STOP, a.idLehrerKlasse, a.idParentActivity "
                           "FROM activity a JOIN tests t ON t.ID = a.idTest WHERE a.NAME = '%s'" % name)
    return rows[0] if rows else None


def grading_modes(teacher):
    """the grading types Test, Hausübung (with checking) and Allgemeines (anonymous) become online test modes on the
    teacher's "Beurteilung" page (bewert.onChangeGlobalBeurteilungsart)"""
    schooldata.grading_schema()
    teacher.menu("Beurteilung")
    for name, flags in MODES.items():
        for flag in ("online",) + flags:
            if not lettoclient.sql("SELECT ID FROM beurteilungsartGlobal WHERE NAME = '%s' AND %s = 1"
                                   % (name, {"checkPossible": "CHECKPOSSIBLE"}.get(flag, flag.upper()))):
                i = roles.row(teacher, "bewertForm:globaleBeurt", name)
                act(teacher, "bewertForm", "globaleBeurt:%s:%s" % (i, flag), execute="@this", event="valueChange",
                    **{"bewertForm:globaleBeurt:%s:%s_input" % (i, flag): "on"})


def open_tree(teacher):
    teacher.get("main.jsf")
    act(teacher, "treeTests", "initTestTree")
    return teacher


def test_dialog(teacher, course=COURSE, mode="Test"):
    """the test dialog of the course's node in the test tree, in the test mode"""
    choose(open_tree(teacher), "treeTests", "testTree", course)
    act(teacher, "treeTests", "createTest")
    if mode != "Test":
        roles.select(teacher, "createTestForm", "mode", mode)
    return teacher


def checked(page, field):
    return bool(re.search(r'name="%s_input"[^>]*\schecked="checked"' % re.escape(field), page))


def new_test(teacher, name, course=COURSE, mode="Test", **fields):
    """a test saved from the test dialog with the fields; returns the answer"""
    return act(test_dialog(teacher, course, mode), "createTestForm", "saveActivity", name=name, **fields)


def setUpModule():
    grading_modes(roles.teacher_session())


def student(name):
    """a session of the teacher switched to the role Schueler and to the student (login.changeRole, changeUserRole)"""
    return roles.act_as("Schueler", name)


def open_activity(session, name):
    """the student's class overview, then the activity"""
    session.get("main.jsf")
    session.menu([n for n in session.forms().nodes if n.endswith(roles.CLASSES[0])][0])
    for source, label in re.findall(r'id="form_uebersicht:(lk:\d+:act_List:\d+:select)"[^>]*>([^<]*)<', session.page):
        if label.startswith(name + " ("):
            act(session, "form_uebersicht", source)
            session.get("main.jsf")
            return session
    raise AssertionError("%s not in the overview" % name)


_fixture = {}


def fixture():
    """once per run: the second student, a calculated, a multiple-choice and a matching question of the teacher's
    question bank (test_questions' editor steps), and the tests TT Prüfung (mode Test, password), TT Übung
    (Hausübung, answers can be checked) and TT Umfrage (Allgemeines, anonymous) that hold them"""
    if _fixture:
        return _fixture
    grading_modes(roles.teacher_session())
    if not roles.exists("schueler2"):
        roles._new_user(roles.admin_session(), "Schueler", "schueler2", "Sina", "Zweite", "", klasse=roles.CLASSES[0])
    test_questions.Bank.setUpClass()
    bank = test_questions.TestQuestionBank("calculated")
    s = bank.session
    category, _ = bank.category("TT")
    questions = {"calc": bank.calculated(category, "TT Ohm")}
    test_questions.change(s, "questionFormEdit", "qPunkte", "2")
    act(s, "ckEditForm", "save")
    questions["mc"] = bank.edit(category, "MoodleMultichoice")
    test_questions.change(s, "questionFormEdit", "qName", "TT MC")
    for i, answer in enumerate(("Ohm", "Volt")):
        test_questions.change(s, "subquestForm", "inputsMC:%d:feld1" % i, answer)
    box = "subquestForm:inputsMC:0:check"
    act(s, "subquestForm", "inputsMC:0:check", execute=box, event="change", **{box + "_input": "on"})
    act(s, "ckEditForm", "save")
    questions["match"] = bank.edit(category, "MoodleMatching")
    test_questions.change(s, "questionFormEdit", "qName", "TT Zuordnung")
    for i, (left, right) in enumerate((("U", "Volt"), ("I", "Ampere"))):
        test_questions.change(s, "subquestForm", "inputsMC:%d:feld1" % i, left)
        test_questions.change(s, "subquestForm", "inputsMC:%d:feld2" % i, right)
    act(s, "ckEditForm", "save")
    _fixture.update(questions=questions, category=category, bank=s)
    for name, mode, password, keys in (("TT Prüfung", "Test", "Geheim-1", ("calc", "mc", "match")),
                                       ("TT Übung", "Hausübung", "", ("calc", "mc")),
                                       ("TT Umfrage", "Allgemeines", "", ("mc",)),
                                       ("TT Aufsicht", "Test", "", ("calc", "mc")),
                                       ("TT Korrektur", "Test", "", ("calc", "mc"))):
        with_questions(name, mode, password, keys)
    return _fixture


def with_questions(name, mode, password, keys):
    """a test of the first course in the mode, with the fixture's questions (keys) inserted from the question bank
    into its test group (testtree.insertQuestions)"""
    s, questions = _fixture["bank"], _fixture["questions"]
    test_dialog(s, mode=mode)
    fields = {"createTestForm:" + k: v for k, v in (("fragenMischen_input", ""), ("dontLeave_input", ""))}
    act(s, "createTestForm", "saveActivity", name=name, password=password, datum_input=TODAY, **fields)
    choose(open_tree(s), "treeTests", "testTree", name)
    act(s, "treeTests", "workWithTest")
    s.get(test_questions.MAIN)
    test_questions.select_category(s, _fixture["category"])
    act(s, "questionListForm", "contextList2", event="rowSelect", **{
        "questionListForm:contextList2_selection": ",".join(questions[k] for k in keys),
        "questionListForm:contextList2_instantSelection": questions[keys[0]]})
    s.get("main.jsf")
    act(s, "treeTests", "insertQuestions")


def teacher_test(teacher, name, entry=None):
    """the teacher's course page, the test, then the entry of the test menu"""
    teacher.get("main.jsf")
    teacher.menu(roles.SUBJECTS[0][1])
    for source, label in re.findall(r'id="form_folder:(act_List:\d+:select)"[^>]*>([^<]*)<', teacher.page):
        if label.startswith(name + " ("):
            act(teacher, "form_folder", source)
            break
    if entry:
        choose(teacher, "form_testMenu", "testMenu", entry)
    return teacher


def result_row(page, name):
    """the row index of the student in the results table"""
    for index, cells in re.findall(r'<tr data-ri="(\d+)"[^>]*>(.*?)</tr>', page[page.find('id="ergTable:gruppen:0:versuche"'):],
                                   re.S):
        if name in cells:
            return index
    raise AssertionError(name + " not in the results")


def attempts(test, user):
    return lettoclient.sql("SELECT v.ID, v.FINISHED, v.FOCUSLOST, v.FOCUSLOSTPROTOKOLL FROM testVersuch v JOIN user u ON "
                           "u.ID = v.idUser JOIN activity a ON a.idTest = v.idTest WHERE u.NAME = '%s' AND a.NAME = '%s' "
                           "ORDER BY v.ID" % (user, test))


def take(session, name, right=True, password=""):
    """the student opens the test, starts it, answers every question and hands it in; returns the session"""
    open_activity(session, name)
    act(session, "testStartForm", "startTest", passwortTest=password)
    session.get("main.jsf")
    while "testFinishForm" not in session.page:
        act(session, "questionForm", "storeAnswerWeb", **answer_question(session, right))
        session.get("main.jsf")
    act(session, "testFinishForm", "closeTestVersuch")
    session.get("main.jsf")
    return session


def answer_question(session, right=True):
    """answers the shown question of the test (calculated, multiple choice or matching), right or wrong"""
    page = text(session.page)
    if "TT MC" in page:
        return {"questionForm:mcq:0:mc:0:cb": "1" if right else "0", "questionForm:mcq:0:mc:1:cb": "0" if right else "1"}
    if "TT Zuordnung" in page:
        pairs = {"U": "Volt", "I": "Ampere"} if right else {"U": "Ampere", "I": "Volt"}
        while pairs:
            left = re.findall(r'id="questionForm:mcq:(\d+):drop:(\d+):dropArea"[^>]*>\s*([^<=]*?)\s*= <', session.page)
            drag = re.findall(r'id="questionForm:mcq:(\d+):drag:(\d+):dragArea"[^>]*>\s*(?:<[^>]+>)*\s*([^<]*?)\s*<',
                              session.page)
            sq, i, name = [x for x in left if x[2] in pairs][0]
            j = [k for q, k, label in drag if label == pairs[name]][0]
            del pairs[name]
            zone = "questionForm:mcq:%s:drop:%s:dropZone" % (sq, i)
            act(session, "questionForm", zone.split(":", 1)[1], execute=zone, event="drop", **{
                zone + "_dragId": "questionForm:mcq:%s:drag:%s:dragArea" % (sq, j),
                zone + "_dropId": "questionForm:mcq:%s:drop:%s:dropArea" % (sq, i)})
        return {}
    return {"questionForm:mcq:0:in:0:answer": "6V" if right else "5V",
            "questionForm:mcq:1:in:0:answer": "18W" if right else "17W"}


class SetUp(unittest.TestCase):
    def test_create_test_refuses_an_empty_name_and_a_date_outside_the_school_year(self):
        t = roles.teacher_session()
        answer = new_test(t, "")
        self.assertIn("Der Name darf nicht leer sein!", answer)
        answer = act(t, "createTestForm", "saveActivity", name="TT Erster", datum_input="01.01.2000")
        self.assertIn("Datum passt nicht zum Schuljahr", answer)
        self.assertIsNone(test_row("TT Erster"))
        act(t, "createTestForm", "gruppenzahl", execute="@this", event="valueChange", gruppenzahl="2")
        act(t, "createTestForm", "saveActivity", name="TT Erster", datum_input=TODAY)
        self.assertIsNotNone(test_row("TT Erster"))
        self.assertEqual([["Gruppe 1"], ["Gruppe 2"]], lettoclient.sql(
            "SELECT g.GRUPPENNAME FROM testGruppe g JOIN tests t ON t.ID = g.idTest JOIN activity a ON a.idTest = t.ID "
            "WHERE a.NAME = 'TT Erster' ORDER BY g.GRUPPENNAME"))
        self.assertIn("TT Erster", tree(open_tree(t).page, "treeTests:testTree"))

    def test_the_settings_of_a_test_become_the_default_of_its_mode(self):
        t = roles.teacher_session()
        for name, mode, password, leave in (("TT Vorlage", "Test", "Vorlage-1", "on"), ("TT Vorlage HÜ", "Hausübung", "Haus-1", "")):
            new_test(t, name, mode=mode, password=password, dontLeave_input=leave)
            choose(open_tree(t), "treeTests", "testTree", name)
            act(t, "treeTests", "changeTest")
            act(t, "createTestForm", "changeDefaultConfig")
        test_dialog(t)
        self.assertEqual("Vorlage-1", t.forms().forms["createTestForm"][1]["createTestForm:password"])
        self.assertTrue(checked(t.page, "createTestForm:dontLeave"))
        roles.select(t, "createTestForm", "mode", "Hausübung")
        self.assertEqual("Haus-1", t.forms().forms["createTestForm"][1]["createTestForm:password"])
        self.assertFalse(checked(t.page, "createTestForm:dontLeave"))

    def test_copy_a_test_to_another_class_and_move_it_into_a_folder(self):
        t = roles.teacher_session()
        new_test(t, "TT Kopiervorlage")
        choose(open_tree(t), "treeTests", "testTree", "TT Kopiervorlage")
        act(t, "treeTests", "copyTest")
        choose(t, "testCopyFromForm", "copyTree", OTHER)
        act(t, "testCopyFromForm", "copyTest")
        copy = test_row("TT Kopiervorlage Kopie")
        other = lettoclient.sql("SELECT lk.ID FROM lehrerKlasse lk JOIN klasse k ON k.ID = lk.idKlasse WHERE k.NAME = '%s'"
                                % roles.CLASSES[1])[0][0]
        self.assertEqual(other, copy[5])
        self.assertNotEqual(test_row("TT Kopiervorlage")[0], copy[0])
        t.menu(roles.SUBJECTS[1][1])
        if "Bearbeiten einschalten" in t.page:
            act(t, "form_folder", "editMode")
        act(t, "createFolder", "ok", name="TT Ordner")
        choose(open_tree(t), "treeTests", "testTree", "TT Kopiervorlage Kopie")
        act(t, "treeTests", "moveTest")
        choose(t, "testCopyFromForm", "copyTree", "TT Ordner")
        act(t, "testCopyFromForm", "moveTest")
        folder = lettoclient.sql("SELECT ID FROM activity WHERE NAME = 'TT Ordner'")[0][0]
        self.assertEqual(folder, test_row("TT Kopiervorlage Kopie")[6])


class Take(unittest.TestCase):
    def test_student_takes_the_test_with_its_password_and_sees_the_result(self):
        fixture()
        s = open_activity(student(roles.STUDENT), "TT Prüfung")
        act(s, "testStartForm", "startTest", passwortTest="falsch")
        self.assertIn("Falsches Testpasswort!", roles.messages(s.page))
        act(s, "testStartForm", "startTest", passwortTest="Geheim-1")
        s.get("main.jsf")
        for _ in range(3):
            fields = answer_question(s)
            act(s, "questionForm", "storeAnswerWeb", **fields)
            s.get("main.jsf")
        self.assertIn("testFinishForm", s.page)
        act(s, "testFinishForm", "closeTestVersuch")
        s.get("main.jsf")
        page = text(s.page)
        self.assertIn("Punkte 4.0 / 4.0", page)
        self.assertIn("Note 1 ", page)
        self.assertIn("TT Zuordnung 1.0 / 1.0", page)
        self.assertEqual([["1", "4", "4"]], lettoclient.sql(
            "SELECT v.FINISHED, v.PUNKTEIST, v.PUNKTESOLL FROM testVersuch v JOIN user u ON u.ID = v.idUser JOIN tests t "
            "ON t.ID = v.idTest JOIN activity a ON a.idTest = t.ID WHERE u.NAME = '%s' AND a.NAME = 'TT Prüfung'"
            % roles.STUDENT))


class Supervise(unittest.TestCase):
    def test_teacher_creates_locks_reopens_deletes_blocks_attempts_and_stops_the_test(self):
        fixture()
        t = teacher_test(roles.teacher_session(), "TT Aufsicht", "Ergebnisse")
        self.assertIn("Zweite Sina", text(t.page))
        row = result_row(t.page, "Zweite Sina")
        act(t, "ergTable", "gruppen:0:versuche:%s:create" % row)
        self.assertEqual(1, len(attempts("TT Aufsicht", "schueler2")))
        act(t, "ergTable", "gruppen:0:versuche:%s:sperren" % result_row(t.page, "Zweite Sina"))
        locked = attempts("TT Aufsicht", "schueler2")[0]
        self.assertEqual(["1", "1"], locked[1:3])
        self.assertIn("S:", locked[3])
        act(t, "ergTable", "gruppen:0:versuche:%s:reopen" % result_row(t.page, "Zweite Sina"))
        self.assertEqual(["0", "0"], attempts("TT Aufsicht", "schueler2")[0][1:3])
        act(t, "ergTable", "protokoll")
        self.assertIn("testProtokollForm", t.page)
        self.assertIn("S:", text(t.page))
        t = teacher_test(t, "TT Aufsicht", "Ergebnisse")
        act(t, "ergTable", "gruppen:0:versuche:%s:delete" % result_row(t.page, "Zweite Sina"))
        self.assertEqual([], attempts("TT Aufsicht", "schueler2"))
        act(t, "ergTable", "blockAll")
        self.assertEqual(1, len(attempts("TT Aufsicht", "schueler2")))
        self.assertEqual(1, len(attempts("TT Aufsicht", roles.STUDENT)))
        t.ajax("ergTable", "polling")
        self.assertIn("pollresults.jsf", t.url)
        self.assertIn("Zweite Sina", text(t.page))
        teacher_test(t, "TT Aufsicht", "Test Beenden")
        act(t, "testEndForm", "stopTest")
        self.assertEqual("1", test_row("TT Aufsicht")[4])
        self.assertEqual(["1"], list({v[1] for v in attempts("TT Aufsicht", "schueler2") + attempts("TT Aufsicht", roles.STUDENT)}))


class Result(unittest.TestCase):
    def test_student_checks_a_wrong_answer_and_sees_the_result_and_the_anonymous_survey(self):
        fixture()
        s = open_activity(student("schueler2"), "TT Übung")
        act(s, "testStartForm", "startTest")
        s.get("main.jsf")
        while "testFinishForm" not in s.page:
            wrong = "TT Ohm" in text(s.page)
            act(s, "questionForm", "checkAnswer", **answer_question(s, right=not wrong))
            if wrong:
                self.assertIn("0.0 / 1.0", text(s.page))
            act(s, "questionForm", "storeAnswerWeb")
            s.get("main.jsf")
        act(s, "testFinishForm", "closeTestVersuch")
        s.get("main.jsf")
        page = text(s.page)
        self.assertIn("TT MC 1.0 / 1.0", page)
        self.assertIn("TT Ohm 0.0 / 2.0", page)
        self.assertEqual([["1", "3"]], lettoclient.sql(
            "SELECT v.PUNKTEIST, v.PUNKTESOLL FROM testVersuch v JOIN user u ON u.ID = v.idUser JOIN activity a ON "
            "a.idTest = v.idTest WHERE u.NAME = 'schueler2' AND a.NAME = 'TT Übung'"))
        self.assertEqual([["1"]], lettoclient.sql(
            "SELECT MAX(q.scoreAnzahl) FROM testAnswerSubQuestion q JOIN testAntwort r ON r.ID = q.idTestAntwort JOIN "
            "testDetails d ON d.ID = r.idTestDetail JOIN testVersuch v ON v.ID = d.idTestVersuch JOIN user u ON u.ID = "
            "v.idUser JOIN activity a ON a.idTest = v.idTest WHERE u.NAME = 'schueler2' AND a.NAME = 'TT Übung'"))
        take(s, "TT Umfrage")
        self.assertIn("anonym abgegeben", text(s.page), text(s.page)[-700:])


class Evaluate(unittest.TestCase):
    def test_statistics_question_analysis_course_results_and_exports(self):
        fixture()
        take(student(roles.STUDENT), "TT Übung")
        t = teacher_test(roles.teacher_session(), "TT Übung", "Teststatistik")
        self.assertIn('id="statistikForm:prozent"', t.page)
        self.assertIn('id="statistikForm:noten"', t.page)
        teacher_test(t, "TT Übung", "Ergebnisse")
        act(t, "ergTable", "fragenStatistik")
        self.assertIn("TT MC", text(t.page[t.page.find('id="fragenAuswertungForm"'):]))
        teacher_test(t, "TT Übung", "Ergebnisse")
        for mode in ("best", "first", "last", "all"):
            t.get("main.jsf")
            csv = t.submit("exportForm", "exportResults", exportMode=mode)
            self.assertIn("Schueler;Sam;", csv)
            self.assertIn("Testname: ;TT ", csv)
        t.get("main.jsf")
        choose(open_tree(t), "treeTests", "testTree", COURSE)
        act(t, "treeTests", "showErgebnisse")
        self.assertIn("statistikSelectForm", t.page)
        act(t, "statistikSelectForm", "showErgebnisse", sel_input="on")
        self.assertIn("Schueler", text(t.page[t.page.find('id="noten"'):]))

    def test_the_results_csv_uses_the_chosen_separator_in_every_row(self):
        """with the personal setting csvTrennzeichen ",", the student's row has the header's columns"""
        fixture()
        with_questions("TT Trenner", "Test", "", ("calc", "mc"))
        take(student("schueler2"), "TT Trenner")
        t = roles.teacher_session()
        test_questions.setting(t, "csvTrennzeichen", ",")
        try:
            teacher_test(t, "TT Trenner", "Ergebnisse")
            t.get("main.jsf")
            csv = t.submit("exportForm", "exportResults", exportMode="best")
        finally:
            test_questions.setting(t, "csvTrennzeichen", ";")
        head, row = [l for l in csv.splitlines() if l.startswith(("Nachname,", "Zweite,Sina,"))]
        self.assertEqual(head.count(","), row.count(","), csv)


class Correct(unittest.TestCase):
    def test_teacher_scores_by_hand_gives_feedback_rescores_and_types_points(self):
        fixture()
        take(student("schueler2"), "TT Korrektur", right=False)
        take(student(roles.STUDENT), "TT Korrektur", right=False)
        t = teacher_test(roles.teacher_session(), "TT Korrektur", "Ergebnisse")
        row = result_row(t.page, "Schueler Sam")
        act(t, "ergTable", "gruppen:0:versuche:%s:frage:1:detail" % row)
        self.assertIn("TT MC", text(t.page[t.page.find('id="korrekturForm"'):]))
        act(t, "korrekturForm", "rescoreManuell", points="0.5", feedback="Fast richtig")
        self.assertEqual([["0.5"]], attempt_points("TT Korrektur", roles.STUDENT))
        self.assertEqual([["Fast richtig"]], lettoclient.sql(
            "SELECT d.individualFeedback FROM testDetails d JOIN testVersuch v ON v.ID = d.idTestVersuch JOIN user u ON "
            "u.ID = v.idUser JOIN activity a ON a.idTest = v.idTest WHERE u.NAME = '%s' AND a.NAME = 'TT Korrektur' "
            "AND d.individualFeedback <> ''" % roles.STUDENT))
        act(t, "korrekturForm", "nextUser")
        self.assertIn("Zweite Sina", text(t.page[t.page.find('id="korrekturForm"'):]))
        act(t, "korrekturForm", "nextBp")
        act(t, "korrekturForm", "rescoreQuestion")
        act(t, "korrekturForm", "sendFeedback")
        teacher_test(t, "TT Korrektur", "Ergebnisse")
        act(t, "ergTable", "rescoreAll")
        self.assertEqual([["0.5"]], attempt_points("TT Korrektur", roles.STUDENT))
        act(t, "ergTable", "input")
        self.assertIn("ergTable:gruppen:0:input", t.page)


def allowed_attempts(teacher, mode, n):
    """the allowed attempts of a grading type, typed into its cell on the teacher's "Beurteilung" page"""
    teacher.get("main.jsf")
    teacher.menu("Beurteilung")
    table, i = "bewertForm:globaleBeurt", roles.row(teacher, "bewertForm:globaleBeurt", mode)
    editor = re.findall(r'id="(%s:%s:[^"]+)" class="ui-cell-editor"' % (table, i), teacher.page)[2]
    teacher.ajax("bewertForm", "globaleBeurt", execute=table, event="cellEdit", **{
        table + "_encodeFeature": "true", table + "_cellInfo": "%s,2" % i, editor: editor,
        "%s:%s:erlaubteVersuche" % (table, i): str(n)})


class HiddenResults(unittest.TestCase):
    def test_a_finished_single_attempt_of_an_open_test_shows_no_results(self):
        fixture()
        t = roles.teacher_session()
        allowed_attempts(t, "Hausübung", 1)
        try:
            with_questions("TT Verborgen", "Hausübung", "", ("mc",))
            s = take(student("schueler2"), "TT Verborgen")
            act(s, "testresultForm", "bereiche:0:details:0:sel")
            s.get("main.jsf")
            self.assertIn("Die Ergebnisse dieses Tests werden nicht angezeigt.", text(s.page))
        finally:
            allowed_attempts(t, "Hausübung", 0)


class TypePoints(unittest.TestCase):
    def test_teacher_types_points_into_the_results_table(self):
        fixture()
        with_questions("TT Punkte", "Test", "", ("calc", "mc"))
        take(student("schueler2"), "TT Punkte", right=False)
        t = teacher_test(roles.teacher_session(), "TT Punkte", "Ergebnisse")
        act(t, "ergTable", "input")
        table = "ergTable:gruppen:0:input"
        row = re.search(r'<tr data-ri="(\d+)"[^>]*><td role="gridcell">Zweite Sina<', t.page).group(1)
        editor = re.search(r'id="(%s:%s:frage:0:[^"]+)" class="ui-cell-editor"' % (table, row), t.page).group(1)
        t.ajax("ergTable", "gruppen:0:input", execute=table, event="cellEdit", **{
            table + "_encodeFeature": "true", table + "_cellInfo": row + ",1", editor: editor,
            "%s:%s:frage:0:points" % (table, row): "1.5"})
        self.assertEqual([["1.5"]], attempt_points("TT Punkte", "schueler2"))
        self.assertIn("Zweite Sina 1.5 / 3.0", text(teacher_test(t, "TT Punkte", "Ergebnisse").page))


def attempt_points(test, user):
    return lettoclient.sql("SELECT v.PUNKTEIST FROM testVersuch v JOIN user u ON u.ID = v.idUser JOIN activity a ON "
                           "a.idTest = v.idTest WHERE u.NAME = '%s' AND a.NAME = '%s'" % (user, test))


class Leave(unittest.TestCase):
    def test_leaving_a_running_test_asks_first_and_a_closed_time_window_shows_its_page(self):
        fixture()
        with_questions("TT Zeitfenster", "Test", "", ("mc",))
        s = open_activity(student("schueler2"), "TT Zeitfenster")
        act(s, "testStartForm", "startTest")
        s.menu([n for n in s.forms().nodes if n.endswith(roles.CLASSES[0])][0])
        self.assertIn("Der Test läuft noch", text(s.page))
        act(s, "testAbortForm", "leave")
        s.get("main.jsf")
        self.assertIn("form_uebersicht", s.page)
        t = teacher_test(roles.teacher_session(), "TT Zeitfenster", "Testeinstellungen")
        act(t, "createTestForm", "saveActivity", stop_input="on", testStop_input="01.01.2020 10:00")
        self.assertEqual("1", test_row("TT Zeitfenster")[4])
        open_activity(s, "TT Zeitfenster")
        act(s, "testStartForm", "versuche:0:open")
        s.get("main.jsf")
        self.assertIn("ist zur Zeit nicht verfügbar", text(s.page))


def pages():
    """opens the test pages of issue #15 for the page check (pagecheck.py) and returns their names"""
    fixture()
    seen = []

    def shows(session, name, marker):
        assert marker in session.page, "%s does not show %s" % (name, marker)
        seen.append(name)

    t = roles.teacher_session()
    new_test(t, "TT Seiten", fragenMischen_input="", dontLeave_input="", password="")
    choose(open_tree(t), "treeTests", "testTree", "TT Seiten")
    act(t, "treeTests", "workWithTest")
    shows(t, "main.xhtml test tree", 'id="treeTests:testGruppe"')
    act(t, "treeTests", "changeTest")
    shows(t, "createTestDial", 'id="createTestForm"')
    act(t, "treeTests", "copyTest")
    shows(t, "testCopyFromDialog", 'id="testCopyFromForm:copyTree"')
    teacher_test(t, "TT Übung")
    shows(t, "testsDto/testStart", 'id="testStartForm"')
    for entry, name, marker in (("Ergebnisse", "testsDto/testresults", 'id="ergTable"'),
                                ("Teststatistik", "testsDto/statistik", 'id="statistikForm"'),
                                ("Test Beenden", "testsDto/testEnd", 'id="testEndForm"')):
        teacher_test(t, "TT Übung", entry)
        shows(t, name, marker)
    for button, name, marker in (("protokoll", "testsDto/testProtokoll", 'id="testProtokollForm"'),
                                 ("input", "testsDto/testresultsInput", 'id="ergTable:gruppen:0:input"'),
                                 ("fragenStatistik", "testsDto/fragenAuswertung", 'id="fragenAuswertungForm"')):
        teacher_test(t, "TT Übung", "Ergebnisse")
        act(t, "ergTable", button)
        shows(t, name, marker)
    choose(open_tree(t), "treeTests", "testTree", COURSE)
    act(t, "treeTests", "showErgebnisse")
    shows(t, "statistikSelect", 'id="statistikSelectForm"')
    act(t, "statistikSelectForm", "showErgebnisse")
    shows(t, "noten", 'id="noten"')
    act(t, "treeTests", "showErgebnisse")
    act(t, "statistikSelectForm", "showKompetenz")
    shows(t, "statistik", 'id="statistik"')
    teacher_test(t, "TT Übung", "Ergebnisse")
    t.ajax("ergTable", "polling")
    shows(t, "pollresults.xhtml", 'id="pollForm"')
    with_questions("TT Seiten Test", "Test", "", ("mc",))
    with_questions("TT Seiten Umfrage", "Allgemeines", "", ("mc",))
    s = open_activity(student("schueler2"), "TT Seiten Test")
    shows(s, "testsDto/testStart (student)", 'id="testStartForm"')
    act(s, "testStartForm", "startTest")
    s.get("main.jsf")
    shows(s, "testsDto/testfrage", 'id="questionForm"')
    s.menu([n for n in s.forms().nodes if n.endswith(roles.CLASSES[0])][0])
    shows(s, "testsDto/testAbortMsg", 'id="testAbortForm"')
    act(s, "testAbortForm", "stay")
    act(s, "form_questList", "closeTestMsg")
    shows(s, "testsDto/testFinish", 'id="testFinishForm"')
    act(s, "testFinishForm", "closeTestVersuch")
    s.get("main.jsf")
    shows(s, "testsDto/testresult", 'id="testresultForm"')
    take(s, "TT Seiten Umfrage")
    shows(s, "testsDto/testresultAnonym", 'id="anonym"')
    return seen


class TimeAndFocus(unittest.TestCase):
    def test_the_time_limit_ends_an_attempt_and_leaving_the_window_locks_it(self):
        fixture()
        with_questions("TT Zeitlimit", "Test", "", ("mc",))
        with_questions("TT Fokus", "Test", "", ("mc",))
        t = teacher_test(roles.teacher_session(), "TT Zeitlimit", "Testeinstellungen")
        act(t, "createTestForm", "saveActivity", begrenzung_input="on", dauer="0")
        teacher_test(t, "TT Fokus", "Testeinstellungen")
        act(t, "createTestForm", "saveActivity", dontLeave_input="on")
        s = open_activity(student("schueler2"), "TT Zeitlimit")
        act(s, "testStartForm", "startTest")
        s.get("main.jsf")
        s.ajax("form_questList", "remainingTime", execute="@this")
        self.assertEqual("1", attempts("TT Zeitlimit", "schueler2")[0][1])
        open_activity(s, "TT Fokus")
        act(s, "testStartForm", "startTest")
        s.get("main.jsf")
        s.ajax("form_questList", "focusLost", execute="@this")
        self.assertEqual(["1", "1"], attempts("TT Fokus", "schueler2")[0][1:3])
        self.assertIn("X:", attempts("TT Fokus", "schueler2")[0][3])


def project_question():
    """the fixture's multiple-choice question exported and imported again (without its ids) as TT Projekt, a question
    to which files can be handed in (adddocuments)"""
    f = fixture()
    if "projekt" not in f["questions"]:
        reimport(f, "TT MC", "projekt.lto", lambda lto: lto.replace("<adddocuments>0", "<adddocuments>1").replace(
            "[CDATA[TT MC]]", "[CDATA[TT Projekt]]"))
        f["questions"]["projekt"] = test_questions.question_id("TT Projekt")
    return f


def reimport(f, name, filename, change):
    """exports the question of the fixture's category and imports it there again (without its ids), changed by change
    (a function of the file's text)"""
    s = f["bank"]
    s.get(test_questions.MAIN)
    test_questions.select_category(s, f["category"])
    test_questions.select_question(s, name)
    lto = s.submit("questionListForm", "exportQuestion")
    s.get(test_questions.MAIN)
    test_questions.select_category(s, f["category"])
    lto = re.sub(r'<id>\d+</id>| id="\d+"', "", lto)  # a new question, not the exported one's parts
    roles.upload(s, "questionListForm", "importQuestion", filename, change(lto))


def hand_in(session, name, filename, content):
    """the student starts the test, hands in the file for its question and finishes it; returns the stored paths"""
    open_activity(session, name)
    act(session, "testStartForm", "startTest")
    session.get("main.jsf")
    roles.upload(session, "questionForm", "upload", filename, content)
    return lettoclient.sql("SELECT d.FILESFORDETAIL FROM testDetails d JOIN testVersuch v ON v.ID = d.idTestVersuch "
                           "JOIN activity a ON a.idTest = v.idTest JOIN user u ON u.ID = v.idUser WHERE a.NAME = '%s' "
                           "AND u.NAME = 'schueler2'" % name)[0][0]


class HandIn(unittest.TestCase):
    def test_student_hands_in_a_file_and_downloads_it_a_path_outside_the_hand_in_folder_is_refused(self):
        project_question()
        with_questions("TT Abgabe", "Test", "", ("projekt",))
        s = student("schueler2")
        path = hand_in(s, "TT Abgabe", "bericht.txt", "Mein Bericht")
        self.assertRegex(path, r"^[^/]+/%s/%s/TT_Abgabe/TT_Projekt_schueler2_\d+_bericht\.txt$"
                         % (roles.CLASSES[0], roles.SUBJECTS[0][1]))
        self.assertIn(">bericht.txt<", s.page)
        self.assertEqual("Mein Bericht", s.submit("questionForm", "files:0:download"))
        s.get("main.jsf")
        act(s, "form_questList", "closeTestMsg")
        act(s, "testFinishForm", "closeTestVersuch")
        s.get("main.jsf")
        self.assertEqual("Mein Bericht", s.submit("testresultForm", "bereiche:0:details:0:files:0:abgabe"))
        # the teacher downloads the hand-ins of the question as ZIP and uploads a ZIP of corrected files, named as
        # in the download; the student downloads the corrected file
        t = teacher_test(roles.teacher_session(), "TT Abgabe", "Ergebnisse")
        act(t, "ergTable", "gruppen:0:fragen:0:selFrage")
        name = re.search(r"\d+_TT_Projekt_schueler2_\d+_bericht\.txt", t.submit("ergTable", "zip")).group(0)
        t.get("main.jsf")
        corrected = io.BytesIO()
        with zipfile.ZipFile(corrected, "w") as z:
            z.writestr(name, "Korrigiert")
        roles.upload(t, "uploadKorrForm", "uploadKorrektur", "korrektur.zip", corrected.getvalue())
        act(open_activity(s, "TT Abgabe"), "testStartForm", "versuche:0:open")
        s.get("main.jsf")
        self.assertEqual("Korrigiert", s.submit("testresultForm", "bereiche:0:details:0:files:1:abgabe"))
        s.get("main.jsf")
        # a test in a folder whose name climbs out of the hand-in folder: the hand-in lands outside it, and the
        # result page does not give it out
        t = roles.teacher_session()
        t.get("main.jsf")
        t.menu(roles.SUBJECTS[0][1])
        if "Bearbeiten einschalten" in t.page:
            act(t, "form_folder", "editMode")
        act(t, "createFolder", "ok", name="../../../../TT Fremd")
        with_questions("TT Fremd", "Test", "", ("projekt",))
        choose(open_tree(t), "treeTests", "testTree", "TT Fremd")
        act(t, "treeTests", "moveTest")
        choose(t, "testCopyFromForm", "copyTree", "../../../../TT Fremd")
        act(t, "testCopyFromForm", "moveTest")
        self.assertTrue(hand_in(s, "TT Fremd", "fremd.txt", "Fremd").startswith(
            "%s/%s/%s/../../../../TT_Fremd/TT_Fremd/" % (path.split("/")[0], roles.CLASSES[0], roles.SUBJECTS[0][1])))
        s.get("main.jsf")
        act(s, "form_questList", "closeTestMsg")
        act(s, "testFinishForm", "closeTestVersuch")
        s.get("main.jsf")
        s.submit("testresultForm", "bereiche:0:details:0:files:0:abgabe")
        self.assertIn("Fehler beim Öffnen der Datei", roles.messages(s.page))


def plugin_question(name, typ, answer, configure):
    """a question of the fixture whose sub-question Q0 (grade 2, the answer) is answered through a plug-in of the type,
    configured in its dialog (configure); the editor's mode select sets Q0 to PLUGIN, which links Plugin1"""
    f = fixture()
    bank = test_questions.TestQuestionBank("calculated")
    s = bank.session = f["bank"]  # the fixture's session, not the one the question bank tests logged out
    bank.edit(f["category"], "MoodleClozeCalc")
    test_questions.change(s, "questionFormEdit", "qName", name)
    test_questions.change(s, "ckEditForm", "qText", name + " [Q0]")
    act(s, "subquestForm", "insSubqAnswer")
    for field, value in (("grade", "2"), ("answers:0:text", answer), ("answers:0:fraction", "100")):
        test_questions.change(s, "subquestForm", "subQuest:0:" + field, value)
    act(s, "pluginFormEdit", "pluginUpdate")
    act(s, "plugin_form", "addPlugin", pluginTyp_input=typ)
    act(s, "plugin_form", "pi:0:config")
    configure(s)
    act(s, "plugin_form", "ok")
    act(s, "subquestForm", "sqMode", execute="subquestForm:sqMode", event="change", sqMode_input="PLUGIN")
    act(s, "ckEditForm", "save")
    f["questions"][name] = test_questions.question_id(name)
    with_questions(name + "test", "Test", "", (name,))


def answer_plugin(user, test, answer):
    """the student takes the test, types the answer into the plug-in's field and hands it in; returns the result page's
    text and the attempt's points and stored score information from the database"""
    s = open_activity(student(user), test)
    act(s, "testStartForm", "startTest")
    s.get("main.jsf")
    act(s, "questionForm", "storeAnswerWeb", **{"questionForm:mcq:0:pi:0:code": answer})
    s.get("main.jsf")
    act(s, "testFinishForm", "closeTestVersuch")
    s.get("main.jsf")
    return text(s.page), lettoclient.sql(
        "SELECT v.PUNKTEIST, d.TESTANTWORTJSON FROM testVersuch v JOIN user u ON u.ID = v.idUser JOIN activity a ON "
        "a.idTest = v.idTest JOIN testDetails d ON d.idTestVersuch = v.ID WHERE u.NAME = '%s' AND a.NAME = '%s'"
        % (user, test))[0]


class Plugins(unittest.TestCase):
    def test_java_code_is_scored_by_the_code_check_through_its_evaluation_server(self):
        """the CodeCheck plug-in sends the code to its evaluation server (the stand-in, stubs/codecheck)"""
        code = ("public class Summe {\n  public static void main(String[] a) {\n    int s = 0;\n"
                "    for (int i = 1; i <= 3; i++) s += i;\n    System.out.println(s);\n  }\n}\n")

        def configure(s):  # the keyword "for" is worth 2 points; the sample code is tested
            act(s, "confCodeForm", "addKeyword", sprache="java", ausdruck="for", von="1", bis="5", punkte="2")
            act(s, "confCodeForm", "testeMustercode", sprache="java", mustercode=code)
            self.assertIn("for: 2.0/2.0", s.page)
            act(s, "confCodeForm", "store", sprache="java", mustercode=code)
        plugin_question("TT Code", "CodeCheck", "Code", configure)
        page, (points, detail) = answer_plugin(roles.STUDENT, "TT Codetest", code)
        self.assertIn("TT Code 1.0 / 1.0", page)
        self.assertEqual("1", points)
        wrong = code.replace("for (int i = 1; i <= 3; i++) s += i;", "s = 6;")
        page, (points, detail) = answer_plugin("schueler2", "TT Codetest", wrong)
        self.assertIn("TT Code 0.0 / 1.0", page)
        self.assertEqual("0", points)
        self.assertIn("for: 0.0/2.0", detail)

    def test_a_clicked_point_is_scored_by_the_plot(self):
        """the Plot plug-in in input mode point (input=point) scores the clicked point against the answer [1,1]"""
        plugin_question("TT Plot", "Plot", "[1,1]",
                        lambda s: act(s, "confPluginForm", "store", plotString="f(x)=x^2;input=point"))
        for user, (x, y), points in ((roles.STUDENT, (1, 1), "1"), ("schueler2", (2, 1), "0")):
            page, row = answer_plugin(user, "TT Plottest", '{"points":[{"mx":0,"my":0,"x":%d,"y":%d}]}' % (x, y))
            self.assertIn("TT Plot %s.0 / 1.0" % points, page)
            self.assertEqual(points, row[0])

    def test_the_question_bank_opens_on_a_plugin_question_whose_answer_is_no_value(self):
        """the answer [1;1] of a Plot sub-question is a calculation error of the question the bank shows first"""
        plugin_question("TT Plotfehler", "Plot", "[1;1]",
                        lambda s: act(s, "confPluginForm", "store", plotString="f(x)=x^2;input=point"))
        s = fixture()["bank"]
        s.get("main.jsf")
        test_questions.menu_entry(s, "Beispielsammlung")
        self.assertIn("makeLetto/main.jsf", s.url)


    def test_the_student_sees_the_plugin_picture_and_the_question_image(self):
        """the question text's plug-in tag [PIG ...] and its own picture [IMG0] show as pictures in the question bank's
        preview and in the student's test"""
        roles.student_session()
        f = fixture()
        bank = test_questions.TestQuestionBank("calculated")
        s = bank.session = f["bank"]
        f["questions"]["bild"] = bank.edit(f["category"], "MoodleClozeCalc")
        test_questions.change(s, "questionFormEdit", "qName", "TT Bild")
        act(s, "pluginFormEdit", "pluginUpdate")
        act(s, "plugin_form", "addPlugin", pluginTyp_input="Plot")
        act(s, "plugin_form", "pi:0:config")
        act(s, "confPluginForm", "store", plotString="f(x)=x^2")
        act(s, "plugin_form", "ok")
        test_questions.raw(s, "filesForm", "uploadClip", val="data:image/png;base64," + test_questions.PNG,
                           mode="ckedit", id="ckEditForm:qText", index="0")
        test_questions.change(s, "ckEditForm", "qText", 'TT Bild [IMG0] [PIG Plugin1 "x:-5,5"]')
        act(s, "ckEditForm", "save")
        with_questions("TT Bildtest", "Test", "", ("bild",))
        s.get(test_questions.MAIN)
        test_questions.select_category(s, f["category"])
        test_questions.select_question(s, f["questions"]["bild"])
        s.ajax("toolbarForm", "preview")
        preview = s.page
        t = open_activity(student(roles.STUDENT), "TT Bildtest")
        act(t, "testStartForm", "startTest")
        t.get("main.jsf")
        for page, form in ((preview, "preView"), (t.page, "questionForm")):
            part = page[page.find('<form id="%s"' % form):]
            part = part[:part.find("</form>")]
            self.assertNotIn("[PIG", part)
            self.assertNotIn("[IMG0]", part)
            self.assertEqual(2, part.count("<img"), part)

    def test_circuit_values_and_plugin_functions_are_solutions(self):
        """Gsr's equation system is solved with the datasets, its UR1 (-2 V for UQ1 = 12 V and R1:R2:R3 = 1:2:3, the
        plug-in's counting direction) is a solution; the Wsr function Plugin1("UR1") is R1's share of Ue (2 V of 8 V for
        R1+R3); OK adds the plug-in's text to the question"""
        roles.student_session()
        f = fixture()
        bank = test_questions.TestQuestionBank("calculated")
        s = bank.session = f["bank"]
        for name, typ, config, solution, right, source in (("TT Gsr", "Gsr", "U1,R1,R2,R3", "UR1", "-2V", "UQ1"),
                                                           ("TT Wsr", "Wsr", "R1+R3", 'Plugin1("UR1")', "2V", "Ue")):
            f["questions"][name] = bank.edit(f["category"], "MoodleClozeCalc")
            test_questions.change(s, "questionFormEdit", "qName", name)
            test_questions.change(s, "ckEditForm", "qText", name + " [Q0]")
            for var, value, unit in ((source, "12" if typ == "Gsr" else "8", "V"), ("R1", "100", "Ohm"),
                                     ("R2", "200", "Ohm"), ("R3", "300", "Ohm")):
                act(s, "dsFrame", "insertDataset", insNewDS=var, insNewDsWert="I%s-%s" % (value, value), insNewDsEH=unit)
            act(s, "pluginFormEdit", "pluginUpdate")
            act(s, "plugin_form", "addPlugin", pluginTyp_input=typ)
            act(s, "plugin_form", "pi:0:config")
            act(s, "confPluginForm", "store", plotString=config)
            act(s, "plugin_form", "ok")
            self.assertIn("$R_{1}={R1}$", s.forms().forms["ckEditForm"][1]["ckEditForm:qText"])
            act(s, "subquestForm", "insSubqAnswer")
            for field, value in (("grade", "1"), ("answers:0:text", solution), ("answers:0:einheit", "V"),
                                 ("answers:0:fraction", "100")):
                test_questions.change(s, "subquestForm", "subQuest:0:" + field, value)
            act(s, "ckEditForm", "save")
            with_questions(name + "test", "Test", "", (name,))
            for user, answer, points in ((roles.STUDENT, right, "1"), ("schueler2", "-1V", "0")):
                t = open_activity(student(user), name + "test")
                act(t, "testStartForm", "startTest")
                t.get("main.jsf")
                act(t, "questionForm", "storeAnswerWeb", **{"questionForm:mcq:0:in:0:answer": answer})
                t.get("main.jsf")
                act(t, "testFinishForm", "closeTestVersuch")
                self.assertEqual([[points]], lettoclient.sql(
                    "SELECT v.PUNKTEIST FROM testVersuch v JOIN user u ON u.ID = v.idUser JOIN activity a ON a.idTest = "
                    "v.idTest WHERE u.NAME = '%s' AND a.NAME = '%s'" % (user, name + "test")), name + " " + answer)

    def test_a_freehand_drawing_answer_can_be_checked(self):
        """a Freihand sub-question has no stored result: "Prüfen" in a test whose answers can be checked is no error"""
        roles.student_session()
        plugin_question("TT Freihand", "Freihand", "", lambda s: None)
        with_questions("TT Freihandübung", "Hausübung", "", ("TT Freihand",))
        s = open_activity(student(roles.STUDENT), "TT Freihandübung")
        act(s, "testStartForm", "startTest")
        s.get("main.jsf")
        act(s, "questionForm", "checkAnswer", **{"questionForm:mcq:0:pi:0:code": "<svg/>"})
        self.assertIn("TT Freihand <svg/> 0.0 / 1.0", text(s.page))

    def test_the_clock_scores_a_time_in_minutes_as_read(self):
        """Uhr: a solution z of 630 min is read as 10:30, a time without unit as minutes"""
        roles.student_session()
        for name, unit, value, right, wrong in (("TT Uhr", "min", "630", "10:30", "0:10"),
                                                ("TT Uhrzahl", "", "75", "1:15", "0:01")):
            plugin_question(name, "Uhr", "z", lambda s: act(s, "dsFrame", "insertDataset", insNewDS="z",
                                                             insNewDsWert="I%s-%s" % (value, value), insNewDsEH=unit))
            for user, answer, points in ((roles.STUDENT, right, "1"), ("schueler2", wrong, "0")):
                self.assertEqual(points, answer_plugin(user, name + "test", answer)[1][0], name + " " + answer)


class SurveyAndPrint(unittest.TestCase):
    def test_the_anonymous_survey_as_csv_and_the_test_as_pdf(self):
        fixture()
        with_questions("TT Befragung", "Allgemeines", "", ("mc",))
        take(student("schueler2"), "TT Befragung", right=False)
        t = teacher_test(roles.teacher_session(), "TT Befragung", "Ergebnisse")
        csv = t.submit("ergTable", "downloadAnonym")
        self.assertTrue(csv.startswith(";TT MC"), csv)
        self.assertIn("\nUser1;", csv)
        t.get("main.jsf")
        self.assertTrue(t.submit("ergTable", "print").startswith("%PDF"))
        t.get("main.jsf")

    def test_the_survey_csv_puts_each_answer_in_its_own_questions_column(self):
        """the multiple-choice question and the calculated one each have a sub-question Q0"""
        fixture()
        with_questions("TT Befragung2", "Allgemeines", "", ("mc", "calc"))
        for user in ("schueler2", roles.STUDENT):
            take(student(user), "TT Befragung2")
        csv = teacher_test(roles.teacher_session(), "TT Befragung2", "Ergebnisse").submit("ergTable", "downloadAnonym")
        self.assertEqual(";TT MC;TT Ohm;\n" + "".join("User%d;[true, false];6.0 V;18.0 W\n" % i for i in (1, 2)), csv)


class LatestAttempts(unittest.TestCase):
    def test_the_statistics_page_lists_the_latest_started_attempt_of_each_test(self):
        fixture()
        with_questions("TT Neuester", "Test", "", ("mc",))
        act(open_activity(student("schueler2"), "TT Neuester"), "testStartForm", "startTest")
        t = roles.teacher_session()
        t.get("main.jsf")
        t.menu("Statistik")
        rows = re.findall(r"<tr data-ri=\"\d+\"[^>]*>(.*?)</tr>", roles.table_html(t.page, "statistikForm:openVersuche"), re.S)
        self.assertIn("TT Neuester schueler2 ", text(rows[0]))
