"""Jobs of the grade book, the students' grades and the curricula (issue 16), through the program's pages."""
import io
import re
import time
import unittest
import urllib.parse
import uuid
import zipfile
from xml.sax.saxutils import escape

import lettoclient
from lettoclient import sql

import roles
import schooldata
import test_course
import test_questions
import test_tests


def messages(answer):
    """the texts of the messages in a page or an ajax answer"""
    return [m for m in re.findall(r'ui-messages-\w+-(?:summary|detail)">([^<]*)<', answer) if m]


def upload(s, form, component, filename, data):
    """a p:fileUpload (advanced, auto): the form's fields and the file as one multipart ajax request"""
    action, values = s.forms().forms[form]
    source = form + ":" + component
    values = dict(values, **{"javax.faces.partial.ajax": "true", "javax.faces.source": source,
                             "javax.faces.partial.execute": source, "javax.faces.partial.render": "@all"})
    boundary = uuid.uuid4().hex
    body = b"".join(('--%s\r\nContent-Disposition: form-data; name="%s"\r\n\r\n%s\r\n' % (boundary, k, v)).encode()
                    for k, v in values.items())
    body += ('--%s\r\nContent-Disposition: form-data; name="%s"; filename="%s"\r\n'
             'Content-Type: application/octet-stream\r\n\r\n' % (boundary, source, filename)).encode()
    body += (data if isinstance(data, bytes) else data.encode()) + ("\r\n--%s--\r\n" % boundary).encode()
    return s.open(action, body, {"Faces-Request": "partial/ajax",
                                 "Content-Type": "multipart/form-data; boundary=" + boundary})


def select_node(s, form, tree, label):
    key = s.forms().nodes[label]
    return s.ajax(form, tree, event="select", **{form + ":" + tree + "_instantSelection": key,
                                                 form + ":" + tree + "_selection": key})


def drop(s, form, droppable, drag_id, drop_id):
    """drags the element drag_id onto the target of the p:droppable form:droppable"""
    d = form + ":" + droppable
    return s.ajax(form, droppable, execute=d, event="drop", **{d + "_dragId": drag_id, d + "_dropId": drop_id})


def ids(s, pattern):
    return re.findall(r'id="(%s)"' % pattern, s.page)


def xlsx(sheets):
    """a small Excel workbook made for the try: {sheet name: rows of strings}, inline strings"""
    out = io.BytesIO()
    z = zipfile.ZipFile(out, "w")
    names = list(sheets)
    ns = 'xmlns="http://schemas.openxmlformats.org/%s"'
    rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/"
    z.writestr("[Content_Types].xml", '<Types %s><Default Extension="rels" ContentType="application/vnd.openxmlformats-'
               'package.relationships+xml"/><Default Extension="xml" ContentType="application/xml"/><Override '
               'PartName="/xl/workbook.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.'
               'sheet.main+xml"/>%s</Types>' % (ns % "package/2006/content-types", "".join(
                   '<Override PartName="/xl/worksheets/sheet%d.xml" ContentType="application/vnd.openxmlformats-'
                   'officedocument.spreadsheetml.worksheet+xml"/>' % (i + 1) for i in range(len(names)))))
    z.writestr("_rels/.rels", '<Relationships %s><Relationship Id="rId1" Type="%sofficeDocument" '
               'Target="xl/workbook.xml"/></Relationships>' % (ns % "package/2006/relationships", rel))
    z.writestr("xl/workbook.xml", '<workbook %s xmlns:r="%s"><sheets>%s</sheets></workbook>' % (
        ns % "spreadsheetml/2006/main", rel[:-1], "".join('<sheet name="%s" sheetId="%d" r:id="rId%d"/>'
                                                        % (escape(n), i + 1, i + 1) for i, n in enumerate(names))))
    z.writestr("xl/_rels/workbook.xml.rels", '<Relationships %s>%s</Relationships>' % (
        ns % "package/2006/relationships", "".join('<Relationship Id="rId%d" Type="%sworksheet" Target="worksheets/'
                                                   'sheet%d.xml"/>' % (i + 1, rel, i + 1) for i in range(len(names)))))
    for i, n in enumerate(names):
        rows = "".join('<row r="%d">%s</row>' % (r + 1, "".join(
            '<c r="%s%d" t="inlineStr"><is><t>%s</t></is></c>' % (chr(65 + c), r + 1, escape(v))
            for c, v in enumerate(row))) for r, row in enumerate(sheets[n]))
        z.writestr("xl/worksheets/sheet%d.xml" % (i + 1), '<worksheet %s><sheetData>%s</sheetData></worksheet>'
                   % (ns % "spreadsheetml/2006/main", rows))
    z.close()
    return out.getvalue()


class Curricula(unittest.TestCase):
    """job 9: curricula (dorreza) as the school admin"""

    def tearDown(self):
        roles.admin_session().get("main.jsf")

    def dorreza(self):
        s = roles.admin_session()
        s.get("main.jsf")
        key = s.forms().nodes["Dorreza"]
        s.ajax("navigation_test", "nav", event="select", **{"navigation_test:nav_instantSelection": key,
                                                            "navigation_test:nav_selection": key})
        self.assertTrue(s.url.endswith("dorreza/index.jsf"), s.url)
        return s

    def show(self, s, button):
        s.ajax("top", button)
        return s.get("dorreza/index.jsf")

    def import_csv(self, s, name, lines):
        """imports a curriculum file of the department and stores it"""
        self.show(s, "import")
        s.ajax("importForm", "abteilung", execute="importForm:abteilung", event="change", abteilung_input="900001")
        upload(s, "importForm", "csv", name + ".csv", "".join(l + "\n" for l in lines))
        s.get("dorreza/index.jsf")
        self.assertIn("Importiert Schulstufen %s" % lines[0].split(";")[1], text(s, "importInfoForm"))
        s.ajax("importInfoForm", "save")
        s.get("dorreza/index.jsf")
        return sql("SELECT ID FROM dorreza WHERE BEZEICHNUNG = '%s'" % name)[0][0]

    def contents(self, lp):
        return sql("SELECT l.LEHRINHALT, IFNULL(k.KOMPETENZ, '') FROM lehrinhalt l LEFT JOIN lehrinhalt_kompetenz lk "
                   "ON lk.lehrinhalte_ID = l.ID LEFT JOIN kompetenz k ON k.ID = lk.kompetenzen_ID "
                   "WHERE l.idDorreza = %s ORDER BY l.ID, k.ID" % lp)

    def open_subject(self, s, name, lines):
        """imports a curriculum for the subject T16M and shows the subject's contents"""
        lp = self.import_csv(s, name, lines)
        s.ajax("top", "lehrplan", execute="top:lehrplan", event="change", lehrplan_input=lp)
        s.get("dorreza/index.jsf")
        select_node(s, "treeForm", "tree", "T16M T16M")
        s.get("dorreza/index.jsf")
        return lp

    def test_9_curricula(self):
        roles.teacher_session()  # the subjects of the teacher's courses
        s = self.dorreza()
        lp = self.open_subject(s, "T16-Plan", [
            "T16-Plan;T16M;09WS;100; - Gleichungen loesen;;Algebra;Lineare Gleichungen",
            "T16-Plan;T16M;09WS;100; - Terme;;Algebra;Klammern aufloesen",
            "T16-Plan;T16M;1xWS;100;unlesbare Schulstufe;;Lehrstoff;"])
        self.assertEqual([r[0] for r in self.contents(lp)], ["Lineare Gleichungen", "Klammern aufloesen"])
        # a goal with a content of its own; the goal is deleted only after its content
        s.ajax("li_form", "jahrg:0:neuesLehrziel")
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "saveLehrziel", neuerDeskriptor="T16 Ziel", neuerDeskriptorSem="1")
        s.get("dorreza/index.jsf")
        s.ajax("li_form", ids(s, r"li_form:jahrg:0:deskriptoren:\d+:neuerLehrinhalt")[-1].split(":", 1)[1])
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "saveLehrinhalt", neuerLehrinhalt="T16 Inhalt", neuerLehrinhaltSem="1")
        self.assertEqual(self.contents(lp)[2], ["T16 Inhalt", ""])
        s.get("dorreza/index.jsf")
        delete_goal = ids(s, r"li_form:jahrg:0:deskriptoren:\d+:delDeskriptor")[-1].split(":", 1)[1]
        self.assertIn("kann nicht gelöscht werden", " ".join(messages(s.ajax("li_form", delete_goal))))
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "jahrg:0:lehrinhalte:2:lz:0:delLehrinhalt")
        s.get("dorreza/index.jsf")
        s.ajax("li_form", delete_goal)
        self.assertEqual(sql("SELECT COUNT(*) FROM deskriptor WHERE DESKRIPTOR LIKE 'T16 Ziel'"), [["0"]])
        self.assertEqual(len(self.contents(lp)), 2)
        # export of the curriculum
        s.get("dorreza/index.jsf")
        self.assertIn("T16-Plan;T16M;09WS;100; - Gleichungen loesen;;Algebra;Lineare Gleichungen",
                      s.submit("top", "export"))
        # a curriculum from an Excel sheet (one sheet per subject)
        s.get("dorreza/index.jsf")
        self.show(s, "import")
        upload(s, "importForm", "excel", "T16-Excel.xlsx", xlsx({"BPG_T16M": [
            ["Sem", "Bildungs- und Lehraufgabe", "Lehrstoff", "Themen"], ["11WS", "Funktionen", "Lineare Funktionen", ""],
            ["11SS", "Funktionen", "Exponentialfunktionen", ""], ["x", "ohne Semester", "wird übergangen", ""]]}))
        excel = sql("SELECT ID FROM dorreza WHERE BEZEICHNUNG = 'T16-Excel'")[0][0]
        self.assertEqual([r[0] for r in self.contents(excel)], ["Lineare Funktionen", "Exponentialfunktionen"])
        # a new curriculum by hand
        s.get("dorreza/index.jsf")
        self.show(s, "neu")
        s.ajax("lpForm", "save", bezeichnung="T16-Hand", startJahrgang="9")
        self.assertEqual(sql("SELECT STARTJAHRGANG FROM dorreza WHERE BEZEICHNUNG = 'T16-Hand'"), [["9"]])
        # a subject of the school's courses added to it (the wrong school level "x" is passed over), with a goal
        s.get("dorreza/index.jsf")
        subject = " ".join(roles.SUBJECTS[0])
        s.ajax("top", "addGegenstand", gegenstand_input=roles.option(s, "top:gegenstand", subject), jahrgaenge="9, x")
        s.get("dorreza/index.jsf")
        self.assertEqual(s.forms().nodes, {subject: "0", "1. Klasse": "0_0"})
        select_node(s, "treeForm", "tree", "1. Klasse")
        s.get("dorreza/index.jsf")
        self.assertIn("%s Jahrgang 9" % roles.SUBJECTS[0][1], text(s, "li_form"))
        s.ajax("li_form", "jahrg:0:neuesLehrziel")
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "saveLehrziel", neuerDeskriptor="T16 Handziel", neuerDeskriptorSem="1")
        self.assertEqual(sql("SELECT d.JAHRGANG, g.KUERZEL FROM deskriptor d JOIN dorreza l ON l.ID = d.idDorreza JOIN "
                             "gegenstand g ON g.ID = d.idGegenstand WHERE l.BEZEICHNUNG = 'T16-Hand'"), [["9", roles.SUBJECTS[0][0]]])
        # the export keeps the goal without contents
        s.get("dorreza/index.jsf")
        self.assertIn("T16-Hand;%s;09WS;100; - T16 Handziel;;;\n" % roles.SUBJECTS[0][0], s.submit("top", "export"))
        # the curricula of the department
        s.get("dorreza/index.jsf")
        s.ajax("top", "abteilung", execute="top:abteilung", event="change", abteilung_input="900001")
        s.get("dorreza/index.jsf")
        for name in ("T16-Plan", "T16-Excel", "T16-Hand"):
            roles.option(s, "top:lehrplan", name)

    def test_9_topics(self):
        """topics belong to the department and a school type; school types come from the UNTIS class import"""
        schooldata.school_type()
        s = self.dorreza()
        old = self.open_subject(s, "T16-Alt", ["T16-Alt;T16M;09WS;100; - Gleichungen loesen;;Algebra;Lineare Gleichungen",
                                               "T16-Alt;T16M;09WS;100; - Terme;;Algebra;Klammern aufloesen"])
        self.show(s, "lehrplanDaten")
        s.ajax("dorrezaForm", "typen:0:typ")
        s.get("dorreza/index.jsf")
        s.ajax("dorrezaForm", "save")
        s.get("dorreza/index.jsf")
        select_node(s, "treeForm", "tree", "T16M T16M")
        s.get("dorreza/index.jsf")
        # a topic, and the same name again on the other content: the existing topic is offered and reused
        for nr in (0, 1):
            s.ajax("li_form", "jahrg:0:lehrinhalte:%d:addThema" % nr)
            s.get("dorreza/index.jsf")
            answer = s.ajax("addThemaForm", "insert", thema="T16 Umformen")
        self.assertIn("openDialog('addThemaExist')", answer)
        s.get("dorreza/index.jsf")
        s.ajax("addThemaExistForm", "use")
        self.assertEqual(self.contents(old), [["Lineare Gleichungen", "T16 Umformen"],
                                              ["Klammern aufloesen", "T16 Umformen"]])
        self.assertEqual(sql("SELECT COUNT(*) FROM kompetenz WHERE KOMPETENZ = 'T16 Umformen'"), [["1"]])
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "jahrg:0:lehrinhalte:1:th:0:delThema")
        self.assertEqual(self.contents(old)[1], ["Klammern aufloesen", ""])
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "jahrg:0:lehrinhalte:1:addThema")
        s.get("dorreza/index.jsf")
        s.ajax("addThemaForm", "insert", thema="T16 Klammern")
        s.get("dorreza/index.jsf")
        self.assertIn("Lineare Gleichungen<,>T16 Umformen<--->null<--->null<,>T16M", s.submit("top", "exportThemen"))
        # the competences of the old curriculum carried over to a new one: by equal contents, and by dragging
        s.get("dorreza/index.jsf")
        new = self.open_subject(s, "T16-Neu", ["T16-Neu;T16M;09WS;100; - Gleichungen loesen;;Algebra;Lineare Gleichungen",
                                               "T16-Neu;T16M;09WS;100; - Terme;;Algebra;Klammerrechnung"])
        self.show(s, "themen")
        s.ajax("zuordTop", "load", alt_input=old)
        s.get("dorreza/index.jsf")
        s.ajax("zuordTop", "auto")
        self.assertEqual(self.contents(new), [["Lineare Gleichungen", "T16 Umformen"], ["Klammerrechnung", ""]])
        s.get("dorreza/index.jsf")
        self.assertEqual(ids(s, "themenform:[^\"]*:komp"), ["themenform:geg:0:jahr:0:kompetenzen:0:komp"])
        drop(s, "themenform1", "jahrg:0:li:1:drop", "themenform:geg:0:jahr:0:kompetenzen:0:komp",
             "themenform1:jahrg:0:li:1:dropKompetenz")
        self.assertEqual(self.contents(new)[1], ["Klammerrechnung", "T16 Klammern"])


class ClassesAndCurricula(unittest.TestCase):
    """job 10: a curriculum and semestering for the two classes of roles.py, the subjects that lack contents"""

    def tearDown(self):
        roles.admin_session().get("main.jsf")

    def test_10_classes(self):
        roles.teacher_session()
        s = roles.admin_session()
        s.get("main.jsf")
        key = s.forms().nodes["Dorreza"]
        s.ajax("navigation_test", "nav", event="select", **{"navigation_test:nav_instantSelection": key,
                                                            "navigation_test:nav_selection": key})
        lp = Curricula().import_csv(s, "T16-Klassen", ["T16-Klassen;%s;09J;100; - Rechnen;;Zahlen;Grundrechnungsarten"
                                                       % roles.SUBJECTS[0][0]])
        s.get("main.jsf")
        s.menu("Klasse")
        roles.select(s, "klassenForm", "schuljahr", roles.SCHOOL_YEAR)
        classes = {"klassen_selection": ",".join(sql("SELECT k.ID FROM klasse k JOIN schuljahr s ON s.ID = k.idSchuljahr "
                                                     "WHERE k.NAME = '%s' AND s.NAME = '%s'" % (k, roles.SCHOOL_YEAR))[0][0]
                                                 for k in roles.CLASSES)}
        roles.act(s, "klassenForm", "addDorrezaToKlasses", **classes)
        self.assertIn("Dorreza muss ausgewählt sein!", roles.messages(s.page))
        roles.act(s, "klassenForm", "addDorrezaToKlasses", **dict(classes, dorreza_input=lp))
        roles.act(s, "klassenForm", "addSemestriertToKlasses", **dict(classes, semestriert_input="Wintersemester"))
        self.assertEqual(sql("SELECT NAME, idDorreza, SEMESTER FROM klasse WHERE idDorreza = %s ORDER BY NAME" % lp),
                         [[k, lp, "1"] for k in roles.CLASSES])
        # the curriculum's contents, and the subject of the second class that has none in its school level
        roles.act(s, "klassenForm", "dorrezaBearbeiten", dorreza_input=lp)
        roles.act(s, "lehrinhalteForm", "check")
        page = re.sub(r"\s+", " ", re.sub(r"<[^>]+>", " ", s.page.split('id="lehrinhalteForm"')[1]))
        self.assertIn("Grundrechnungsarten", page)
        self.assertIn("%s (%s) [10]" % (roles.SUBJECTS[1][1], roles.SUBJECTS[1][0]), page)

    def test_10_subjects(self):
        """the subjects of the school's courses with the number of contents their curricula give them, on the admin's
        "Gegenstand-Dorreza" page"""
        roles.teacher_session()
        s = Curricula().dorreza()
        Curricula().import_csv(s, "T16-Faecher", ["T16-Faecher;%s;10J;100; - Texte;;Sprache;%s" % (roles.SUBJECTS[1][0], c)
                                                  for c in ("Lesen", "Schreiben")])
        s.get("main.jsf")
        s.menu("Gegenstand-Dorreza")
        self.assertIn("%s %s 2" % roles.SUBJECTS[1], text(s, "gegenstandDorrezaForm"))


def change(s, form, component, **fields):
    """the ajax behaviour of an input with the event name the page gives it"""
    cid = form + ":" + component
    found = re.search(r'PrimeFaces\.ab\(\{s:&quot;%s&quot;,e:&quot;(\w+)&quot;' % re.escape(cid), s.page)
    return s.ajax(form, component, execute=cid, event=found.group(1) if found else "valueChange", **fields)


def text(s, form):
    return re.sub(r"\s+", " ", re.sub(r"<script.*?</script>|<[^>]+>", " ", s.page.split('id="%s"' % form)[1].split(">", 1)[1], flags=re.S))


def topic(name):
    """the curriculum of roles.py's first class (test_10) gets the topic on its content; returns the admin's session
    and the curriculum"""
    schooldata.school_type()
    admin = Curricula().dorreza()
    lp = sql("SELECT ID FROM dorreza WHERE BEZEICHNUNG = 'T16-Klassen'")[0][0]
    admin.ajax("top", "lehrplan", execute="top:lehrplan", event="change", lehrplan_input=lp)
    admin.get("dorreza/index.jsf")
    admin.ajax("top", "lehrplanDaten")
    admin.get("dorreza/index.jsf")
    admin.ajax("dorrezaForm", "typen:0:typ")
    admin.get("dorreza/index.jsf")
    admin.ajax("dorrezaForm", "save")
    admin.get("dorreza/index.jsf")
    select_node(admin, "treeForm", "tree", " ".join(roles.SUBJECTS[0]))
    admin.get("dorreza/index.jsf")
    admin.ajax("li_form", "jahrg:0:lehrinhalte:0:addThema")
    admin.get("dorreza/index.jsf")
    admin.ajax("addThemaForm", "insert", thema=name)
    admin.get("main.jsf")
    return admin, lp


_attempt = {}


def attempt():
    """once per run: a multiple-choice question of the teacher's question bank in a category below the school's main
    category named after the first subject (the question bank offers that subject's curriculum topics to the
    categories below it), a test of the first course that holds it, and the student's finished attempt"""
    if not _attempt:
        test_tests.grading_modes(roles.teacher_session())
        subject = roles.SUBJECTS[0][1]
        if not sql("SELECT ID FROM category WHERE NAME = '%s'" % subject):
            admin = roles.admin_session()
            admin.get("main.jsf")
            admin.menu("Kategorien")
            roles.act(admin, "kategorienForm", "addCat", neueKategorie=subject)
            roles.act(admin, "kategorienForm", "categories:%s:addCat2Schule"
                      % roles.row(admin, "kategorienForm:categories", subject))
            admin.get("main.jsf")
        test_questions.Bank.setUpClass()
        bank = test_questions.TestQuestionBank("calculated")
        s, category, name = bank.session, "T16 Fragen " + RUN, "T16 Versuch " + RUN
        s.get(test_questions.MAIN)
        if sql("SELECT c.ID FROM category c JOIN category p ON p.ID = c.idParent WHERE p.NAME = '%s' AND c.NAME = '%s'"
               % (subject, roles.TEACHER)):  # the teacher's own category, the first below the main category
            key = test_questions.nodes(s)[subject] + "_0"
            roles.act(s, "tree", "catTree", event="select", **{"tree:catTree_selection": key,
                                                               "tree:catTree_instantSelection": key})
        else:
            test_questions.select_category(s, subject)
            roles.act(s, "tree", "insUserCategory")
        roles.act(s, "tree", "insertCategory", categName=category)
        question = bank.edit(category, "MoodleMultichoice")
        test_questions.change(s, "questionFormEdit", "qName", "T16 Frage " + RUN)
        for i, answer in enumerate(("Ohm", "Volt")):
            test_questions.change(s, "subquestForm", "inputsMC:%d:feld1" % i, answer)
        box = "subquestForm:inputsMC:0:check"
        roles.act(s, "subquestForm", "inputsMC:0:check", execute=box, event="change", **{box + "_input": "on"})
        roles.act(s, "ckEditForm", "save")
        test_tests.new_test(s, name, password="", datum_input=test_tests.TODAY,
                            **{"createTestForm:fragenMischen_input": "", "createTestForm:dontLeave_input": ""})
        test_tests.choose(test_tests.open_tree(s), "treeTests", "testTree", name)
        roles.act(s, "treeTests", "workWithTest")
        s.get(test_questions.MAIN)
        test_questions.select_category(s, category)
        roles.act(s, "questionListForm", "contextList2", event="rowSelect", **{
            "questionListForm:contextList2_selection": question, "questionListForm:contextList2_instantSelection": question})
        s.get("main.jsf")
        roles.act(s, "treeTests", "insertQuestions")
        student = test_tests.open_activity(test_tests.student(roles.STUDENT), name)
        roles.act(student, "testStartForm", "startTest")
        student.get("main.jsf")
        roles.act(student, "questionForm", "storeAnswerWeb", **{"questionForm:mcq:0:mc:0:cb": "1",
                                                                "questionForm:mcq:0:mc:1:cb": "0"})
        student.get("main.jsf")
        roles.act(student, "testFinishForm", "closeTestVersuch")
        _attempt.update(test=name, category=category, question=question, bank=s)
    return _attempt


def student_row(page, name):
    """the row of the grade book's table that shows the student"""
    return [r for r in re.findall(r'<tr data-ri="\d+"[^>]*>(.*?)</tr>', page.split('id="beurteilungTable:tab_data"')[1], re.S)
            if name in r][0]


SECOND = "schueler2"
COLLEAGUE = "t16kollege"
RUN = str(int(time.time()) % 100000)
THIRD = "t16dritte" + RUN


def mark(kind, *flags, on="on"):
    """ticks (or, with on="", clears) the check boxes of the global grading type on the teacher's "Beurteilung" page"""
    teacher = roles.teacher_session()
    teacher.get("main.jsf")
    teacher.menu("Beurteilung")
    i = roles.row(teacher, "bewertForm:globaleBeurt", kind)
    for flag in flags:
        roles.act(teacher, "bewertForm", "globaleBeurt:%s:%s" % (i, flag), execute="@this", event="valueChange",
                  **{"bewertForm:globaleBeurt:%s:%s_input" % (i, flag): on})
    return teacher


class GradeBook(unittest.TestCase):
    """jobs 1-3 and 8 on the teacher's first course of roles.py with its student and a second one; they need a
    grading schema, which the "Beurteilung" page makes"""

    def setUp(self):
        schooldata.grading_schema()
        roles.student_session()
        if not roles.exists(SECOND):
            roles._new_user(roles.admin_session(), "Schueler", SECOND, "Sina", "Zweite", "", klasse=roles.CLASSES[0])
            roles.admin_session().get("main.jsf")
        self.lk = sql("SELECT lk.ID FROM lehrerKlasse lk JOIN klasse k ON k.ID = lk.idKlasse JOIN gegenstand g ON "
                      "g.ID = lk.idGegenstand WHERE k.NAME = '%s' AND g.KUERZEL = '%s'"
                      % (roles.CLASSES[0], roles.SUBJECTS[0][0]))[0][0]
        self.s = s = roles.login(roles.TEACHER, roles.TEACHER_PWD)
        s.menu(roles.SCHOOL_YEAR)
        s.ajax("schuljahr_form", "klassen:0:faecher:0:beurteilungen")
        s.get("main.jsf")

    def rows(self):
        return re.findall(r'<tr data-ri="\d+"[^>]*>\s*<td[^>]*>([^<]*)<', self.s.page.split('id="beurteilungTable:tab_data"')[1])

    def test_1_arrange(self):
        s = self.s
        self.assertEqual(self.rows(), ["Sam Schueler", "Sina Zweite"])
        semester = text(s, "beurteilungKopf")[:80]
        s.ajax("beurteilungKopf", "semester")
        s.get("main.jsf")
        self.assertNotEqual(text(s, "beurteilungKopf")[:80], semester)
        s.ajax("beurteilungKopf", "ganzesJahr")
        s.get("main.jsf")
        self.assertIn("GanzesJahr", text(s, "beurteilungKopf")[:80])
        s.ajax("beurteilungKopf", "groupEdit")
        s.get("main.jsf")
        change(s, "beurteilungTable", "tab:1:gruppe", **{"beurteilungTable:tab:1:gruppe": "G1"})
        change(s, "beurteilungTable", "tab:0:gruppe", **{"beurteilungTable:tab:0:gruppe": "G2"})
        for button, rows in (("sortGruppe", ["Sina Zweite", "Sam Schueler"]), ("sortName", ["Sam Schueler", "Sina Zweite"])):
            s.ajax("beurteilungKopf", button)
            s.get("main.jsf")
            self.assertEqual(self.rows(), rows)
        change(s, "beurteilungTable", "tab:0:gruppe", **{"beurteilungTable:tab:0:gruppe": ""})
        s.ajax("beurteilungKopf", "saveConfig", gruppen="G1", anzeige_input="Prozent")
        self.assertIn("groups:G1", sql("SELECT CONFIG FROM lehrerKlasse WHERE ID = %s" % self.lk)[0][0])
        s.get("main.jsf")
        self.assertEqual(len(self.rows()), 1)
        s.ajax("beurteilungKopf", "saveConfig", gruppen="")
        s.get("main.jsf")
        self.assertEqual(len(self.rows()), 2)

    def test_1_mark_attempts(self):
        """the attempts whose answers lie in the date range are marked in the course's table"""
        attempt()
        s = self.s
        s.menu(roles.SCHOOL_YEAR)
        s.ajax("schuljahr_form", "klassen:0:faecher:0:beurteilungen")
        s.get("main.jsf")
        self.assertNotIn("searchFound", student_row(s.page, "Sam Schueler"))
        answer = s.ajax("beurteilungKopf", "suchen", von_input="01.09.2000", bis_input="31.12.2099")
        self.assertIn('<span class="searchFound">100.0% </span>', student_row(answer, "Sam Schueler"))
        answer = s.ajax("beurteilungKopf", "suchen", von_input="01.09.2000", bis_input="31.12.2000")
        self.assertNotIn("searchFound", student_row(answer, "Sam Schueler"))

    def indiv(self, row, art, grades):
        s = self.s
        s.ajax("beurteilungTable", "tab:%d:indiv" % row)
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "arten:%d:art" % art)
        s.get("main.jsf")
        for grade in grades:
            answer = change(s, "neueBeurteilung", "eingabe", eingabe=grade)
        return answer

    def test_2_individual(self):
        s = self.s
        self.assertIn("Falsche Noten- oder Prozenteingabe", " ".join(messages(self.indiv(0, 0, ["6-"]))))
        for grade, shown in [("2", "2 81.25%"), ("+2", "+2 "), ("2-3", "2-3 "), ("84%", "+2 84"),
                             ("87.5%", "1 87.5%")]:
            self.assertIn(shown, re.findall(r'id="neueBeurteilung:ergebnis">([^<]*)<', change(
                s, "neueBeurteilung", "eingabe", eingabe=grade))[0])
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "save", fragetext="T16 Referat " + RUN)
        # the second student: an assessment of two sub-assessments, 1 and 3 make 81.25 %, the grade 2 itself
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:1:indiv")
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "arten:1:art")
        s.get("main.jsf")
        change(s, "neueBeurteilung", "sub:0:subEingabe", **{"neueBeurteilung:sub:0:subEingabe": "1"})
        s.get("main.jsf")
        change(s, "neueBeurteilung", "sub:1:subEingabe", **{"neueBeurteilung:sub:1:subEingabe": "3"})
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "save", fragetext="T16 Mitarbeit " + RUN)
        mine = "SELECT u.NAME, b.NOTE FROM beurteilung b JOIN user u ON u.ID = b.idUser WHERE b.idLehrerKlasse = %s " \
               "AND b.FRAGETEXT LIKE 'T16 %% %s' ORDER BY b.ID" % (self.lk, RUN)
        self.assertEqual(sql(mine), [[roles.STUDENT, "1"], [SECOND, "2"]])
        # changed and deleted again
        s.get("main.jsf")
        s.ajax("beurteilungTable", ids(s, r"beurteilungTable:tab:0:ib:\d+:b")[-1].split(":", 1)[1])
        s.get("main.jsf")
        change(s, "neueBeurteilung", "eingabe", eingabe="4")
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "save")
        self.assertEqual(sql(mine)[0], [roles.STUDENT, "4"])
        s.get("main.jsf")
        s.ajax("beurteilungTable", ids(s, r"beurteilungTable:tab:0:ib:\d+:b")[-1].split(":", 1)[1])
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "delete")
        self.assertEqual(sql(mine), [[SECOND, "2"]])

    def test_2_individual_with_parts_deleted(self):
        """a Hausübung of the parts 1 and 3 deleted in the grade book stays gone with its parts when it is opened again"""
        s = self.s
        before = len(ids(s, r"beurteilungTable:tab:0:ib:\d+:b"))
        s.ajax("beurteilungTable", "tab:0:indiv")
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "arten:1:art")
        for i, grade in enumerate(("1", "3")):
            s.get("main.jsf")
            change(s, "neueBeurteilung", "sub:%d:subEingabe" % i, **{"neueBeurteilung:sub:%d:subEingabe" % i: grade})
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "save", fragetext="T23 Teile " + RUN)
        b = sql("SELECT ID FROM beurteilung WHERE FRAGETEXT = 'T23 Teile %s'" % RUN)[0][0]
        parts = "SELECT COUNT(*) FROM beurteilung WHERE ID = %s OR idSubBeurteilung = %s" % (b, b)
        self.assertEqual(sql(parts), [["3"]])
        s.get("main.jsf")
        s.ajax("beurteilungTable", ids(s, r"beurteilungTable:tab:0:ib:\d+:b")[-1].split(":", 1)[1])
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "delete")
        self.setUp()
        self.assertEqual(len(ids(self.s, r"beurteilungTable:tab:0:ib:\d+:b")), before)
        self.assertEqual(sql(parts), [["0"]])

    def test_3_class_assessment(self):
        s = self.s
        s.ajax("beurteilungKopf", "neueKb")
        s.get("main.jsf")
        self.assertIn("Ein Name für die klassenweise Beurteilung ist notwendig!",
                      " ".join(messages(s.ajax("klassenbeurteilung", "save"))))
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "arten:0:art", name="T16 SA " + RUN)
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "save", name="T16 SA " + RUN, noten="2\n4")
        kb = sql("SELECT ID FROM klassenbeurteilung WHERE NAME = 'T16 SA %s'" % RUN)[0][0]
        grades = "SELECT u.NAME, b.NOTE FROM beurteilung b JOIN user u ON u.ID = b.idUser WHERE b.idKlassenBeurteilung = %s" \
                 " ORDER BY u.NACHNAME" % kb
        self.assertEqual(sql(grades), [[roles.STUDENT, "2"], [SECOND, "4"]])
        # a grade typed into the dialog of the table's cell, a wrong one refused, one chosen, one deleted
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:1:kbs:0:note")
        s.get("main.jsf")
        self.assertIn("Falsche Noten- oder Prozenteingabe", " ".join(messages(s.ajax("addBeurtForm", "save", eingabe="x"))))
        s.ajax("addBeurtForm", "save", eingabe="3")
        self.assertEqual(sql(grades)[1], [SECOND, "3"])
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:0:kbs:0:note")
        s.get("main.jsf")
        s.ajax("addBeurtForm", "bew:0:bw")
        self.assertEqual(sql(grades)[0], [roles.STUDENT, "1"])
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:0:kbs:0:note")
        s.get("main.jsf")
        s.ajax("addBeurtForm", "del")
        self.assertEqual(sql(grades), [[SECOND, "3"]])
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:kbs:0:kb")
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "delete")
        self.assertEqual(sql("SELECT COUNT(*) FROM klassenbeurteilung WHERE ID = %s" % kb), [["0"]])

    def test_3_class_assessment_new_type(self):
        """a grading type added to the schema on the admin's "Beurteilung" page (its sub-assessments left unset) and
        named there: a class assessment of it gets the typed grades of both students; the type is deleted again"""
        name, admin = "T16 Neu " + RUN, roles.admin_session()
        admin.get("main.jsf")
        admin.menu("Beurteilung")
        roles.select(admin, "bewertForm", "selSchema", schooldata.SCHEMA)
        roles.act(admin, "bewertForm", "insertBeurteilungsart")
        row = len(ids(admin, r"bewertForm:beurteilungsarten:\d+:selBeurteilungsart")) - 1
        roles.cell_edit(admin, "bewertForm", "beurteilungsarten", row, 0, bezeichnung=name)
        try:
            self.setUp()
            s = self.s
            s.ajax("beurteilungKopf", "neueKb")
            s.get("main.jsf")
            s.ajax("klassenbeurteilung", "arten:%d:art" % row, name=name)
            s.get("main.jsf")
            s.ajax("klassenbeurteilung", "save", name=name, noten="2\n4")
            self.assertEqual(sql("SELECT u.NAME FROM beurteilung b JOIN user u ON u.ID = b.idUser JOIN klassenbeurteilung k "
                                 "ON k.ID = b.idKlassenBeurteilung WHERE k.NAME = '%s' ORDER BY u.NACHNAME" % name),
                             [[roles.STUDENT], [SECOND]])
        finally:
            roles.act(admin, "bewertForm", "beurteilungsarten:%d:loeschenBeurteilungsart" % row)

    def test_3_class_assessment_with_parts_deleted(self):
        """a Hausübung of the parts Heft and Referat with marks deleted in the grade book stays gone with its parts and the
        students' rows when it is opened again"""
        s, name = self.s, "T29 HUE " + RUN
        s.ajax("beurteilungKopf", "neueKb")
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "arten:1:art", name=name)
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "save", name=name, noten="2\n4")
        kb = sql("SELECT ID FROM klassenbeurteilung WHERE NAME = '%s'" % name)[0][0]
        rows = "SELECT (SELECT COUNT(*) FROM klassenbeurteilung WHERE %s IN (ID, idParent)), (SELECT COUNT(*) FROM " \
               "beurteilung b LEFT JOIN beurteilung p ON p.ID = b.idSubBeurteilung WHERE %s IN (b.idKlassenBeurteilung, " \
               "p.idKlassenBeurteilung))" % (kb, kb)
        self.assertEqual(sql(rows), [["3", "6"]])
        s.get("main.jsf")
        s.ajax("beurteilungTable", [c for c in ids(s, r"beurteilungTable:tab:kbs:\d+:kb")
                                    if name in s.page.split('id="%s"' % c)[1][:200]][0].split(":", 1)[1])
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "delete")
        self.setUp()
        self.assertEqual(sql(rows), [["0", "0"]])
        self.assertNotIn(name, text(self.s, "beurteilungTable"))

    def test_8_student(self):
        s = self.s
        s.ajax("beurteilungTable", "tab:0:indiv")
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "arten:0:art")
        s.get("main.jsf")
        change(s, "neueBeurteilung", "eingabe", eingabe="2")
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "save", fragetext="T16 Test " + RUN)
        student = roles.student_session()
        student.get("main.jsf")
        student.menu([n for n in student.forms().nodes if n.endswith(roles.CLASSES[0])][0])
        student.ajax("form_uebersicht", re.search(r'id="form_uebersicht:(lk:\d+:fach)"[^>]*>%s<' % roles.SUBJECTS[0][1],
                                                  student.page).group(1))
        student.get("main.jsf")
        student.ajax("schuelerNoten", "noten")
        student.get("main.jsf")
        self.assertIn("T16 Test %s: 2;" % RUN, text(student, "schuelerNoten"))

    def test_4_weights_and_final_grades(self):
        s = self.s
        s.ajax("beurteilungKopf", "neueKb")
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "arten:0:art", name="T16 W " + RUN)
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "save", name="T16 W " + RUN, noten="1 5")
        s.get("main.jsf")
        s.ajax("beurteilungKopf", "gewichtung")
        s.get("main.jsf")
        column = [c + "Gewicht" for c in ids(s, r"beurteilungTable:tab:kbs:\d+:kb")
                  if "T16 W " + RUN in s.page.split('id="%s"' % c)[1][:200]][0]
        change(s, "beurteilungTable", column.split(":", 1)[1], **{column: "2"})
        self.assertEqual(sql("SELECT GEWICHT FROM klassenbeurteilung WHERE NAME = 'T16 W %s'" % RUN), [["2"]])
        s.get("main.jsf")  # the sum mode shows the course's result as a column of its teacher
        self.assertIn("\u2211 ", s.ajax("beurteilungKopf", "summe"))
        s.get("main.jsf")
        self.assertNotIn("\u2211 ", s.ajax("beurteilungKopf", "keineSumme"))
        # a final grade; a failing one asks for the curriculum contents not reached
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:0:saveNote", **{"beurteilungTable:tab:0:note": "2"})
        self.assertIn("openDialog('negativeLehrinhalte')",
                      s.ajax("beurteilungTable", "tab:1:saveNote", **{"beurteilungTable:tab:1:note": "5"}))
        self.assertEqual(sql("SELECT u.NAME, n.NOTE FROM noten n JOIN user u ON u.ID = n.idUser WHERE "
                             "n.idLehrerKlasse = %s ORDER BY u.NACHNAME" % self.lk), [[roles.STUDENT, "2"], [SECOND, "5"]])

    def test_7_export_and_import(self):
        s = self.s
        csv = s.submit("beurteilungKopf", "csv")
        self.assertIn("Nachname;Vorname;Gruppe", csv)
        self.assertIn("Schueler;Sam;", csv)
        s.get("main.jsf")
        self.assertTrue(s.submit("beurteilungKopf", "pdf").startswith("%PDF"))
        # the course with a folder and a link of its own page, exported and imported into the second course
        s.get("main.jsf")
        s.menu(roles.SUBJECTS[0][1])
        roles.act(s, "form_folder", "editMode")
        roles.act(s, "createFolder", "ok", name="T16 Ordner " + RUN)
        roles.act(s, "createLink", "ok", name="T16 Link " + RUN, link="http://localhost/")
        s.get("main.jsf")
        roles.act(s, "form_folder", "act_List:%d:visible" % test_course.rows(s).index("T16 Ordner " + RUN))  # hidden
        s.menu(roles.SCHOOL_YEAR)
        s.ajax("schuljahr_form", "klassen:0:faecher:0:beurteilungen")
        s.get("main.jsf")
        lto = s.submit("beurteilungKopf", "lto")
        self.assertIn("<name>T16 Ordner %s</name>" % RUN, lto)
        s.get("main.jsf")
        s.menu(roles.SCHOOL_YEAR)
        s.ajax("schuljahr_form", "klassen:1:faecher:0:beurteilungen")
        s.get("main.jsf")
        s.ajax("beurteilungKopf", "summenansicht")
        s.get("main.jsf")
        self.assertIn("Daten können nicht in der Summenansicht importiert werden!",
                      " ".join(messages(upload(s, "importActivitiesForm", "datei", "kurs.lto", lto))))
        s.get("main.jsf")
        s.menu(roles.SCHOOL_YEAR)
        s.ajax("schuljahr_form", "klassen:1:faecher:0:beurteilungen")
        s.get("main.jsf")
        for name, visibility in (("T16 Link " + RUN, "unsichtbar"), ("T16 Ordner " + RUN, "sichtbar")):
            s.get("main.jsf")
            tree = roles.upload(s, "importActivitiesForm", "datei", "kurs.lto", lto)
            for box in re.findall(r'id="importActivitiesForm:(tree:\d+:sel)"', tree):  # all but the one are unticked
                if name not in tree.split('id="importActivitiesForm:%s"' % box)[1][:800]:
                    roles.act(s, "importActivitiesForm", box, execute="importActivitiesForm:" + box, event="valueChange",
                              **{"importActivitiesForm:%s_input" % box: ""})
            self.assertEqual(re.findall(r'aria-label="([^"]*)" checked', s.page), [name])
            s.ajax("importActivitiesForm", "doImport", sichtbarkeit_input=roles.option(
                s, "importActivitiesForm:sichtbarkeit", visibility))
        self.assertEqual(sql("SELECT a.NAME, a.VISIBLE FROM activity a JOIN lehrerKlasse lk ON lk.ID = a.idLehrerKlasse "
                             "JOIN klasse k ON k.ID = lk.idKlasse WHERE a.NAME LIKE 'T16 %% %s' AND k.NAME = '%s' ORDER BY "
                             "a.NAME" % (RUN, roles.CLASSES[1])), [["T16 Link " + RUN, "0"], ["T16 Ordner " + RUN, "1"]])

    def test_6_competences(self):
        """the curriculum of roles.py's first class (test_10) gets a topic; an assessment with the topic's competence
        shows per student and for the class"""
        admin, lp = topic("T16 Addieren " + RUN)
        admin.menu("Klasse")
        roles.select(admin, "klassenForm", "schuljahr", roles.SCHOOL_YEAR)
        roles.act(admin, "klassenForm", "addSemestriertToKlasses", semestriert_input="GanzesJahr", klassen_selection=sql(
            "SELECT ID FROM klasse WHERE NAME = '%s' AND idDorreza = %s" % (roles.CLASSES[0], lp))[0][0])
        admin.get("main.jsf")
        s = self.s
        s.menu(roles.SCHOOL_YEAR)
        s.ajax("schuljahr_form", "klassen:0:faecher:0:beurteilungen")
        s.get("main.jsf")
        s.ajax("beurteilungKopf", "ganzesJahr")
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:0:indiv")
        s.get("main.jsf")
        table = s.page.split('id="neueBeurteilung:kompetenzen"')[1]
        key = re.search(r'data-rk="(\d+)"[^>]*>(?:(?!</tr>).)*T16 Addieren %s' % RUN, table, re.S).group(1)
        s.ajax("neueBeurteilung", "arten:0:art")
        s.get("main.jsf")
        change(s, "neueBeurteilung", "eingabe", eingabe="2")
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "save", fragetext="T16 Kompetenz " + RUN, kompetenzen_selection=key,
               level_input="Erweiterungswissen")
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:0:komp")
        s.get("main.jsf")
        self.assertIn("T16 Addieren %s Erweiterungswissen: 2" % RUN, text(s, "beurteilungenUser"))
        s.ajax("form_breadcrumbs", "back")
        s.get("main.jsf")
        s.ajax("beurteilungKopf", "kompetenzen")
        s.get("main.jsf")
        self.assertIn("%s Erweiterungswissen: 2" % key, text(s, "beurteilungenAllUsers"))
        # a failing final grade of the whole year: the content not reached is ticked in the dialog
        s.ajax("form_breadcrumbs", "back")
        s.get("main.jsf")
        roles.act(s, "beurteilungTable", "tab:1:saveNote", **{"beurteilungTable:tab:1:note": "5"})
        content = ids(s, r"negativeLehrinhalte:d:\d+:l:\d+:li")[0]
        roles.act(s, "negativeLehrinhalte", content.split(":", 1)[1], execute=content, event="valueChange",
                  **{content + "_input": "on"})
        negative = "SELECT l.LEHRINHALT FROM noten n JOIN noten_lehrinhalt nl ON nl.Note_ID = n.ID JOIN lehrinhalt l ON " \
                   "l.ID = nl.negativerLehrinhalt_ID JOIN user u ON u.ID = n.idUser WHERE u.NAME = '%s' AND n.idLehrerKlasse " \
                   "= %s UNION ALL SELECT d.DESKRIPTOR FROM noten n JOIN noten_deskriptor nd ON nd.Note_ID = n.ID JOIN " \
                   "deskriptor d ON d.ID = nd.negativeDeskriptoren_ID JOIN user u ON u.ID = n.idUser WHERE u.NAME = '%s' " \
                   "AND n.idLehrerKlasse = %s" % (SECOND, self.lk, SECOND, self.lk)
        # the content's only goal is marked with it, and cleared with it
        self.assertEqual(sql(negative), [["Grundrechnungsarten"], ["Rechnen"]])
        roles.act(s, "negativeLehrinhalte", content.split(":", 1)[1], execute=content, event="valueChange",
                  **{content + "_input": ""})
        self.assertEqual(sql(negative), [])

    def test_6_kurs_kompetenzen(self):
        """"Ergebnisse des Kurses", Kompetenzen: the competence of the category of the student's attempt (attempt()) is
        the sum of each sub-question's stored points: a calculated question of two sub-questions answered wrong
        (0 of 2) and the multiple-choice question right (1 of 1) make 33.3 %; the button is offered for a course only"""
        f, name, test = attempt(), "T16 Kurs " + RUN, "T16 Kurstest " + RUN
        bank = test_questions.TestQuestionBank("calculated")
        s = bank.session = f["bank"]
        calc = bank.calculated(f["category"], "T16 Rechnung " + RUN)
        test_questions.change(s, "questionFormEdit", "qPunkte", "2")
        roles.act(s, "ckEditForm", "save")
        topic(name)
        s.get(test_questions.MAIN)
        test_questions.select_category(s, f["category"])
        roles.act(s, "tree", "kompetenz")
        roles.act(s, "kompSingleForm", "ok", komp_input=roles.option(s, "kompSingleForm:komp", name))
        test_tests.new_test(s, test, password="", datum_input=test_tests.TODAY,
                            **{"createTestForm:fragenMischen_input": "", "createTestForm:dontLeave_input": ""})
        test_tests.choose(test_tests.open_tree(s), "treeTests", "testTree", test)
        roles.act(s, "treeTests", "workWithTest")
        s.get(test_questions.MAIN)
        test_questions.select_category(s, f["category"])
        roles.act(s, "questionListForm", "contextList2", event="rowSelect", **{
            "questionListForm:contextList2_selection": "%s,%s" % (f["question"], calc),
            "questionListForm:contextList2_instantSelection": calc})
        s.get("main.jsf")
        roles.act(s, "treeTests", "insertQuestions")
        student = test_tests.open_activity(test_tests.student(SECOND), test)
        roles.act(student, "testStartForm", "startTest")
        student.get("main.jsf")
        while "testFinishForm" not in student.page:
            roles.act(student, "questionForm", "storeAnswerWeb", **(
                {"questionForm:mcq:0:mc:0:cb": "1", "questionForm:mcq:0:mc:1:cb": "0"} if "T16 Frage" in student.page else
                {"questionForm:mcq:0:in:0:answer": "5V", "questionForm:mcq:1:in:0:answer": "17W"}))
            student.get("main.jsf")
        roles.act(student, "testFinishForm", "closeTestVersuch")
        test_tests.choose(test_tests.open_tree(s), "treeTests", "testTree", test_tests.COURSE)
        roles.act(s, "treeTests", "showErgebnisse")
        roles.act(s, "statistikSelectForm", "showKompetenz", sel_input="on", komp_input="on")
        table = s.page[s.page.find('<table class="kompetenzen">'):]
        row = re.search(r"<tr><td>Zweite Sina</td>(.*?)</tr>", table).group(1)
        self.assertEqual("33.3%", dict(zip(re.findall(r"<th>([^<]*)</th>", table)[1:], re.findall(r"<td>([^<]*)</td>",
                                                                                                row)))[name])
        test_tests.choose(test_tests.open_tree(s), "treeTests", "testTree", test)
        self.assertNotIn('id="treeTests:showErgebnisse"', s.page)

    def test_6_detailed_info(self):
        """the category of the student's attempt (attempt()) gets a topic of the curriculum as its competence; the
        student's competences answer back the question of the attempt for the level Grundlagen, none for Erweiterung"""
        s = attempt()["bank"]
        name = "T16 Detail " + RUN
        topic(name)
        s.get(test_questions.MAIN)
        test_questions.select_category(s, attempt()["category"])
        roles.act(s, "tree", "kompetenz")
        roles.act(s, "kompSingleForm", "ok", komp_input=roles.option(s, "kompSingleForm:komp", name))
        self.assertEqual(sql("SELECT k.KOMPETENZ, ks.level FROM kompetenz_subquestion ks JOIN kompetenz k ON k.ID = "
                             "ks.kompetenzID JOIN subquestion sq ON sq.ID = ks.subQuestionsID WHERE sq.PARENT_ID = %s"
                             % attempt()["question"]), [[name, "0"]])
        s = self.s
        s.ajax("beurteilungKopf", "ganzesJahr")
        s.get("main.jsf")
        s.ajax("beurteilungTable", "tab:0:komp")
        s.get("main.jsf")
        link = re.findall(r'id="beurteilungenUser:([^"]*:art:\d+:)g"', s.page.split(name, 1)[1])[0]
        roles.act(s, "beurteilungenUser", link + "g")
        self.assertIn("%s Grundlagen Frage Test Soll Ist T16 Frage %s T16 Versuch %s 1.0 1.0" % (name, RUN, RUN),
                      text(s, "detailForm"))
        s.get("main.jsf")
        roles.act(s, "beurteilungenUser", link + "e")
        self.assertIn("%s Erweiterungswissen Frage Test Soll Ist No records found" % name, text(s, "detailForm"))

    def test_5_online_test(self):
        """an online test for a stored assessment (its grading type marked as online test on the teacher's Beurteilung
        page), changed again; the dialogs for missing and for open attempts"""
        teacher = mark("Test", "online")
        art = 0  # the schema's grading type Test
        teacher.get("main.jsf")
        s = self.s
        s.ajax("beurteilungTable", "tab:1:indiv")
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "arten:%s:art" % art)
        s.get("main.jsf")
        change(s, "neueBeurteilung", "eingabe", eingabe="3")
        s.get("main.jsf")
        s.ajax("neueBeurteilung", "save", fragetext="T16 Online " + RUN)
        s.get("main.jsf")
        s.ajax("beurteilungTable", ids(s, r"beurteilungTable:tab:1:ib:\d+:b")[-1].split(":", 1)[1])
        s.get("main.jsf")
        self.assertIn("openDialog('createTestDial')", roles.act(s, "neueBeurteilung", "test"))
        roles.act(s, "createTestForm", "saveActivity", name="T16 Onlinetest " + RUN)
        self.assertEqual(sql("SELECT a.NAME FROM beurteilung b JOIN activity a ON a.ID = b.idActivity "
                             "WHERE b.FRAGETEXT = 'T16 Online %s'" % RUN), [["T16 Onlinetest " + RUN]])
        s.get("main.jsf")
        s.menu(roles.SCHOOL_YEAR)
        s.ajax("schuljahr_form", "klassen:0:faecher:0:beurteilungen")
        s.get("main.jsf")
        s.ajax("beurteilungTable", ids(s, r"beurteilungTable:tab:1:ib:\d+:b")[-1].split(":", 1)[1])
        s.get("main.jsf")
        roles.act(s, "neueBeurteilung", "changeTest")
        self.assertIn('value="T16 Onlinetest %s"' % RUN, s.page)
        s.get("main.jsf")
        s.ajax("form_breadcrumbs", "back")
        s.get("main.jsf")
        self.assertIn("PF('createMissingVersuche').show()", s.ajax("beurteilungKopf", "fehlendeVersuche"))
        s.ajax("createMissingVersucheForm", "insert")
        self.assertIn("PF('closeVersuche').show()", s.ajax("beurteilungKopf", "offeneVersuche"))
        s.ajax("closeVersucheForm", "close")

    def attempt_dialog(self, button, form, name):
        """the second course's grade book, the dialog of the button, the test ticked and its action"""
        s = self.s
        s.menu(roles.SCHOOL_YEAR)
        s.ajax("schuljahr_form", "klassen:1:faecher:0:beurteilungen")
        s.get("main.jsf")
        answer = s.ajax("beurteilungKopf", button)
        table = answer[answer.find('id="%s:tests_data"' % form):]
        row = [r for r, cells in re.findall(r'<tr data-ri="(\d+)"[^>]*>(.*?)</tr>', table, re.S) if name in cells][0]
        s.ajax(form, "insert" if button == "fehlendeVersuche" else "close", **{"%s:tests:%s:sel_input" % (form, row): "on"})

    def test_5_class_assessment_test(self):
        """a class assessment of a grading type with sub-assessments (Hausübung: Heft, Referat): an online test for its
        first part, shown again from the part"""
        test_tests.grading_modes(roles.teacher_session())
        s, name = self.s, "T16 HUE " + RUN
        s.ajax("beurteilungKopf", "neueKb")
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "arten:1:art", name=name)
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "save", name=name)
        for button in ("test", "changeTest"):
            s.menu(roles.SCHOOL_YEAR)
            s.ajax("schuljahr_form", "klassen:0:faecher:0:beurteilungen")
            s.get("main.jsf")
            s.ajax("beurteilungTable", [c for c in ids(s, r"beurteilungTable:tab:kbs:\d+:kb")
                                        if name in s.page.split('id="%s"' % c)[1][:200]][0].split(":", 1)[1])
            s.get("main.jsf")
            roles.act(s, "klassenbeurteilung", "sub:0:" + button)
            self.assertEqual(s.forms().forms["createTestForm"][1]["createTestForm:name"], name + " - Heft")
            roles.act(s, "createTestForm", "saveActivity")
        self.assertEqual(sql("SELECT k.NAME, a.NAME FROM klassenbeurteilung k JOIN klassenbeurteilung p ON p.ID = "
                             "k.idParent JOIN activity a ON a.ID = k.idActivity WHERE p.NAME = '%s'" % name),
                         [["Heft", name + " - Heft"]])

    def test_5_missing_and_open_attempts(self):
        """grading types marked on the teacher's Beurteilung page as online test and "Versuche anlegen": the first
        course's test (attempt(), mode Test) that one of its two students has finished is listed, ticked, for missing
        attempts, and the other student gets his attempt; a test of the second course (mode Schularbeit, makes the
        students' attempts when it is made) and a student who joins the class later: one dialog makes his missing
        attempt, the other closes the open one"""
        name, test = "Fehlend T16 " + RUN, attempt()["test"]
        versuche = "SELECT v.FINISHED FROM testVersuch v JOIN user u ON u.ID = v.idUser JOIN activity a ON " \
                   "a.idTest = v.idTest WHERE a.NAME = '%s' AND u.NAME = '%s'"
        mark("Schularbeit", "online", "testversuchAnlegen")  # before the grade book reads the marked modes
        teacher = mark("Test", "testversuchAnlegen")
        try:
            answer = roles.act(self.s, "beurteilungKopf", "fehlendeVersuche")
            table = answer[answer.find('id="createMissingVersucheForm:tests_data"'):]
            row = [r for r in re.findall(r'<tr data-ri="\d+"[^>]*>(.*?)</tr>', table, re.S) if test in r][0]
            self.assertIn('checked="checked"', row)
            self.assertIn(">1<", row)
            self.s.ajax("createMissingVersucheForm", "insert")
            self.assertEqual(sql(versuche % (test, SECOND)), [["0"]])
        finally:
            mark("Test", "testversuchAnlegen", on="")
        test_tests.new_test(teacher, name, course=test_tests.OTHER, mode="Schularbeit", datum_input=test_tests.TODAY)
        roles._new_user(roles.admin_session(), "Schueler", THIRD, "Dora", "Dritte", "", klasse=roles.CLASSES[1])
        roles.admin_session().get("main.jsf")
        self.assertEqual(sql(versuche % (name, THIRD)), [])
        self.attempt_dialog("fehlendeVersuche", "createMissingVersucheForm", name)
        self.assertEqual(sql(versuche % (name, THIRD)), [["0"]])
        self.attempt_dialog("offeneVersuche", "closeVersucheForm", name)
        self.assertEqual(sql(versuche % (name, THIRD)), [["1"]])

    def test_3_colleague_refused(self):
        """a colleague whom the teacher enters as further teacher of the course opens its grade book: the teacher's
        class assessment he may neither change nor delete"""
        s = self.s
        s.ajax("beurteilungKopf", "neueKb")
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "arten:0:art", name="T16 Kollege " + RUN)
        s.get("main.jsf")
        s.ajax("klassenbeurteilung", "save", name="T16 Kollege " + RUN, noten="2 3")
        if not roles.exists(COLLEAGUE):
            roles._new_user(roles.admin_session(), "Lehrer", COLLEAGUE, "Kurt", "Kollege", "Kollege-Temp-1", is_admin=True)
            roles.admin_session().get("main.jsf")
            first = lettoclient.Session()
            first.login(COLLEAGUE, "Kollege-Temp-1")
            first.submit("pwdForm", "save", pwdOld="Kollege-Temp-1", pwd="Kollege-Pwd-1", pwdRepeat="Kollege-Pwd-1")
        teacher = roles.teacher_session()
        teacher.get("main.jsf")
        teacher.menu("Klassenzuordnung")
        roles.select(teacher, "zuordnungForm", "schuljahrZuteilung", roles.SCHOOL_YEAR)
        row = roles.row(teacher, "zuordnungForm:lehrerKlassen", roles.SUBJECTS[0][1])
        roles.act(teacher, "zuordnungForm", "lehrerKlassen:%s:addFremdLehrerToKatalog" % row,
                  **{"zuordnungForm:lehrerKlassen:%s:inputFremdlehrer" % row: COLLEAGUE})
        teacher.get("main.jsf")
        colleague = roles.login(COLLEAGUE, "Kollege-Pwd-1")
        colleague.menu(roles.SCHOOL_YEAR)
        colleague.ajax("schuljahr_form", "klassen:0:faecher:0:beurteilungen")
        colleague.get("main.jsf")
        column = [c for c in ids(colleague, r"beurteilungTable:tab:kbs:\d+:kb")
                  if "T16 Kollege " + RUN in colleague.page.split('id="%s"' % c)[1][:200]][0]
        cell = re.sub(r":kb$", ":note", column.replace("tab:kbs", "tab:0:kbs"))
        refused = "Sie haben hier keine Rechte zum Ändern der Beurteilung eines Kollegen"
        self.assertIn(refused, " ".join(messages(colleague.ajax("beurteilungTable", cell.split(":", 1)[1]))))
        colleague.ajax("beurteilungTable", column.split(":", 1)[1])
        colleague.get("main.jsf")
        self.assertIn("Sie dürfen diese Klassenweise Beurteilung nicht löschen",
                      " ".join(messages(colleague.ajax("klassenbeurteilung", "delete"))))
        self.assertEqual(sql("SELECT COUNT(*) FROM klassenbeurteilung WHERE NAME = 'T16 Kollege %s'" % RUN), [["1"]])
