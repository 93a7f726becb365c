"""Question bank jobs (makeLetto/main.jsf, makeLetto/edit.jsf) through the program's pages, as the school admin who
is also a teacher (roles.teacher_session). The school admin gives the school the main category MAIN on the admin's
"Kategorien" screen; each test works in categories of its own below the teacher's own category."""
import base64
import html
import re
import unittest
import urllib.parse
import uuid
import zlib
from xml.etree import ElementTree

import lettoclient
import roles
from roles import act

MAIN, EDIT = "makeLetto/main.jsf", "makeLetto/edit.jsf"
MAIN_CATEGORY = "Q14Fach"
PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="


def messages(session):
    return roles.messages(session.page)


def nodes(session):
    """category label (without the question count) -> row key of the category tree"""
    return {re.sub(r" \(\d+\)$", "", k): v for k, v in session.forms().nodes.items()}


def select_category(session, name):
    key = nodes(session)[name]
    return act(session, "tree", "catTree", event="select", **{"tree:catTree_selection": key,
                                                              "tree:catTree_instantSelection": key})


def menu_entry(session, label):
    """selects an entry of the role menu; the question bank's entries redirect to their page"""
    key = session.forms().nodes[label]
    return session.ajax("navigation_test", "nav", event="select", **{"navigation_test:nav_instantSelection": key,
                                                                     "navigation_test:nav_selection": key})


def question_id(name):
    rows = lettoclient.sql("SELECT ID FROM question WHERE NAME = '%s' ORDER BY ID DESC" % name)
    return rows[0][0] if rows else None


def select_question(session, name_or_id):
    key = str(name_or_id) if str(name_or_id).isdigit() else question_id(name_or_id)
    return act(session, "questionListForm", "contextList2", event="rowSelect",
               **{"questionListForm:contextList2_selection": key, "questionListForm:contextList2_instantSelection": key})


def change(session, form, field, value):
    """an input's change event as the browser sends it (p:ajax event change, only this field)"""
    return act(session, form, field, execute=form + ":" + field, event="change", **{form + ":" + field: value})


def insert_button(session, typ):
    """the button of the question list that inserts a question of the type"""
    found = re.search(r'id="questionListForm:(types:\d+:insertQuestion)"[^>]*>(?:(?!</button>).)*>%s<' % typ,
                      session.page, re.S)
    return found.group(1)


def raw(session, form, source, event=None, **params):
    """an ajax request with request parameters that the page's script adds under their own names (f:param,
    the clipboard's image, the dialog framework's pfdlgcid)"""
    action, values = session.forms().forms[form]
    source = form + ":" + source
    values = dict(values, **params, **{"javax.faces.partial.ajax": "true", "javax.faces.source": source,
                                        "javax.faces.partial.execute": source, "javax.faces.partial.render": "@all"})
    if event:
        values.update({"javax.faces.behavior.event": event, "javax.faces.partial.event": event})
    else:
        values[source] = source
    return roles._adopt(session, session.open(action, urllib.parse.urlencode(values).encode(),
                                              {"Faces-Request": "partial/ajax"}))


upload = roles.upload  # a file chosen in a p:fileUpload (advanced, auto), with the page's further parameters


def text(session):
    return html.unescape(re.sub(r"\s+", " ", re.sub(r"<[^>]+>", " ", re.sub(r"<script.*?</script>", "", session.page,
                                                                              flags=re.S))))


def text_cells(row):
    return [html.unescape(re.sub(r"<script.*?</script>|<[^>]+>", " ", c, flags=re.S)).strip()
            for c in re.findall(r"<td[^>]*>(.*?)</td>", row, re.S)]


def pdf_text(pdf):
    """the strings of a PDF's compressed page contents, joined (pdflatex writes a word as one or more (...) strings)"""
    streams = [zlib.decompress(d) for d in re.findall(rb"/FlateDecode.*?stream\r?\n(.*?)endstream", pdf, re.S)
               if d.startswith(b"x")]
    return "".join(re.findall(r"\(((?:[^()\\]|\\.)*)\)", b"".join(streams).decode("latin-1")))


def setting(session, key, value):
    """a personal setting changed in the table of the settings dialog (configuser.onEdit)"""
    session.get(MAIN)
    act(session, "toolbarForm", "setup")
    keys = re.findall(r'<tr data-ri="(\d+)"[^>]*><td[^>]*>([^<]+)</td>',
                      session.page[session.page.find('id="configForm:config"'):])
    row, cell = [r for r, k in keys if k == key][0], "configForm:config"
    act(session, "configForm", "config", execute=cell, event="cellEdit",
        **{cell + "_cellInfo": "%s,1" % row, cell + "_encodeFeature": "true", cell + ":%s:text" % row: value,
           cell + ":%s:textEditor" % row: cell + ":%s:textEditor" % row})


class Bank(unittest.TestCase):
    """a fresh log-in of the teacher on the question bank, with the teacher's own category below MAIN"""
    session = None

    @classmethod
    def setUpClass(cls):
        roles.teacher_session()
        if not lettoclient.sql("SELECT ID FROM category WHERE NAME = '%s'" % MAIN_CATEGORY):
            admin = roles.admin_session()
            admin.menu("Kategorien")
            act(admin, "kategorienForm", "addCat", neueKategorie=MAIN_CATEGORY)
            act(admin, "kategorienForm", "categories:%s:addCat2Schule" %
                roles.row(admin, "kategorienForm:categories", MAIN_CATEGORY))
        cls.session = roles.login(roles.TEACHER, roles.TEACHER_PWD)
        if lettoclient.sql("SELECT USEABOSCATEGORY FROM user WHERE NAME = '%s'" % roles.TEACHER)[0][0] == "1":
            # the teacher's "Themen-Abos" would show only the subscribed categories: he uses all of the school's
            cls.session.menu("Themen-Abos")
            act(cls.session, "form_abos", "save", useAbosCategory_input="")
        cls.session.get("main.jsf")
        menu_entry(cls.session, "Beispielsammlung")
        assert "makeLetto/main.jsf" in cls.session.url, cls.session.url
        if roles.TEACHER not in nodes(cls.session):
            select_category(cls.session, MAIN_CATEGORY)
            act(cls.session, "tree", "insUserCategory")

    def category(self, prefix, questions=()):
        """a new category of the test below the teacher's category, with questions of the given types; returns its
        name and the names of the questions"""
        s = self.session
        name = "%s %s" % (prefix, uuid.uuid4().hex[:6])
        s.get(MAIN)
        select_category(s, roles.TEACHER)
        act(s, "tree", "insertCategory", categName=name)
        names = []
        for i, typ in enumerate(questions):
            act(s, "questionListForm", insert_button(s, typ))
            qname = "%s Frage %d" % (name, i + 1)
            lettoclient.sql("SELECT 1")  # the question is saved by the insert; it is named in the editor
            names.append(qname)
        return name, names


class TestQuestionBank(Bank):

    def test_01_browse(self):
        """job 1: the tree shows the categories, a category shows its questions, a question its preview, and the
        recently used list both questions"""
        s = self.session
        name, _ = self.category("Browse", ["MoodleClozeCalc", "MoodleMultichoice"])
        s.get(MAIN)
        self.assertIn(name, nodes(s))
        select_category(s, name)
        self.assertIn("Neue berechnete Lückentext-Frage", text(s))
        self.assertIn("Neue Multiple-Choice-Frage", text(s))
        ids = [r[0] for r in lettoclient.sql("SELECT q.ID FROM question q JOIN category c ON c.ID = q.idCategory "
                                             "WHERE c.NAME = '%s' ORDER BY q.ID" % name)]
        for key in ids:
            act(s, "questionListForm", "contextList2", event="rowSelect",
                **{"questionListForm:contextList2_selection": key, "questionListForm:contextList2_instantSelection": key})
        header = re.search(r'id="questionHeader">(.*?)</div>', s.page, re.S).group(1)
        self.assertIn("Neue Multiple-Choice-Frage", header)
        history = re.search(r'id="questionListForm:history_data"(.*?)</tbody>', s.page, re.S).group(1)
        self.assertIn("Neue Multiple-Choice-Frage", history)
        self.assertIn("Neue berechnete Lückentext-Frage", history)

    def test_02_categories(self):
        """job 2: new, nameless (refused), rename, cut and paste, drag and drop, private, sort, delete with its
        confirmation, the rights dialog; the admin's refusal to delete a main category in use"""
        s = self.session
        name, _ = self.category("Kat")
        select_category(s, name)
        act(s, "tree", "insertCategory", categName="")
        self.assertIn("Es kann keine namenlose Kategorie eingefügt werden!", messages(s))
        select_category(s, name)
        act(s, "tree", "insertCategory", categName=name + " A")
        select_category(s, name)
        act(s, "tree", "insertCategory", categName=name + " B")
        select_category(s, name + " B")
        act(s, "tree", "changeCategory", categName=name + " C")
        s.get(MAIN)
        self.assertIn(name + " C", nodes(s))
        self.assertTrue(lettoclient.sql("SELECT ID FROM category WHERE NAME = '%s C'" % name))
        # cut C and paste it into A
        select_category(s, name + " C")
        act(s, "tree", "cutCategory")
        select_category(s, name + " A")
        act(s, "tree", "moveClipToCategory")
        parent = lettoclient.sql("SELECT p.NAME FROM category c JOIN category p ON p.ID = c.idParent "
                                 "WHERE c.NAME = '%s C'" % name)
        self.assertEqual(parent[0][0], name + " A")
        # drag C back onto the test's category
        s.get(MAIN)
        keys = nodes(s)
        act(s, "tree", "catTree", event="dragdrop", **{"tree:catTree_dragNode": keys[name + " C"],
                                                       "tree:catTree_dragSource": "tree:catTree", "tree:catTree_dragdrop": "true",
                                                       "tree:catTree_dropNode": keys[name], "tree:catTree_dndIndex": "0"})
        parent = lettoclient.sql("SELECT p.NAME FROM category c JOIN category p ON p.ID = c.idParent "
                                 "WHERE c.NAME = '%s C'" % name)
        self.assertEqual(parent[0][0], name)
        # private
        select_category(s, name + " A")
        act(s, "tree", "private")
        self.assertEqual(lettoclient.sql("SELECT PRIVATECATEGORY FROM category WHERE NAME = '%s A'" % name)[0][0], "1")
        # delete: a category with a question asks first, then goes with its question
        act(s, "questionListForm", insert_button(s, "MoodleEssay"))
        answer = act(s, "tree", "deleteCategory")
        self.assertIn("openDialog('delCategory')", answer[-3000:])
        self.assertTrue(lettoclient.sql("SELECT ID FROM category WHERE NAME = '%s A'" % name))
        act(s, "delCategoryForm", "yes")
        self.assertFalse(lettoclient.sql("SELECT ID FROM category WHERE NAME = '%s A'" % name))
        # a global category (the teacher is an admin) and sorting the questions
        select_category(s, MAIN_CATEGORY)
        act(s, "tree", "insertGlobalCategory", categName=name + " G")
        self.assertEqual(lettoclient.sql("SELECT GLOBALCATEGORY FROM category WHERE NAME = '%s G'" % name)[0][0], "1")
        select_category(s, name)
        act(s, "tree", "sortQuestions")
        # the rights dialog shows the teacher's rights on the category
        select_category(s, name)
        answer = act(s, "tree", "rightsCategory")
        self.assertIn("berechtigungen.jsf", answer[-3000:])
        s.get("makeLetto/dialoge/berechtigungen.jsf")
        self.assertIn(roles.TEACHER, text(s))
        # the admin cannot delete the main category while it holds the teachers' categories
        admin = roles.admin_session()
        admin.menu("Kategorien")
        act(admin, "kategorienForm", "categories:%s:delCat" % roles.row(admin, "kategorienForm:categories", MAIN_CATEGORY))
        self.assertIn("Haupkategorien können nur gelöscht werden, wenn sie leer sind!", messages(admin))

    def test_02_change_right_on_the_main_category_gives_no_delete_right_below(self):
        s = self.session
        name, _ = self.category("Rechte")
        select_category(s, MAIN_CATEGORY)
        act(s, "tree", "insertGlobalCategory", categName=name + " G")
        # the teacher keeps no rights of his own on the global category, only the right to change the main category
        lettoclient.sql("DELETE r FROM moodleRechte r JOIN category c ON c.ID = r.IDKATEG WHERE c.NAME = '%s G'" % name)
        ids = lettoclient.sql("SELECT c.ID, u.ID FROM category c, user u WHERE c.NAME = '%s' AND u.NAME = '%s'"
                              % (MAIN_CATEGORY, roles.TEACHER))[0]
        lettoclient.sql("INSERT INTO moodleRechte (ID, IDKATEG, idUser, q_change, q_delete, q_insert) "
                        "VALUES (900001, %s, %s, 1, 0, 0)" % tuple(ids))
        try:
            t = roles.login(roles.TEACHER, roles.TEACHER_PWD)  # the tree of a new session holds the rights
            t.get("main.jsf")
            menu_entry(t, "Beispielsammlung")
            select_category(t, name + " G")
            act(t, "tree", "cutCategory")
            self.assertIn("Sie haben nicht die Berechtigung zum Kopieren aus dieser Kategorie!", messages(t))
            select_category(t, name)
            act(t, "tree", "moveClipToCategory")
            self.assertEqual([[MAIN_CATEGORY]], lettoclient.sql("SELECT p.NAME FROM category c JOIN category p ON "
                                                                "p.ID = c.idParent WHERE c.NAME = '%s G'" % name))
        finally:
            lettoclient.sql("DELETE FROM moodleRechte WHERE ID = 900001")

    def test_03_questions(self):
        """job 3: every question type is inserted, a type changed, a question cloned, copied and cut and pasted,
        moved, deleted into the bin and restored from it; which tests use it"""
        s = self.session
        s.get(MAIN)
        types = re.findall(r'id="questionListForm:types:\d+:insertQuestion"[^>]*>(?:(?!</button>).)*>(\w+)<', s.page, re.S)
        name, _ = self.category("Fragen", types)
        other, _ = self.category("Ziel")
        ids = lambda cat: [r[0] for r in lettoclient.sql(
            "SELECT q.ID FROM question q JOIN category c ON c.ID = q.idCategory WHERE c.NAME = '%s' "
            "ORDER BY q.questionList_ORDER" % cat)]
        self.assertEqual(len(ids(name)), len(types))
        self.assertEqual(len(lettoclient.sql("SELECT DISTINCT q.QUESTIONTYPE FROM question q JOIN category c ON "
                                             "c.ID = q.idCategory WHERE c.NAME = '%s'" % name)), len(types))
        s.get(MAIN)
        select_category(s, name)
        first = ids(name)[0]
        select_question(s, first)
        act(s, "questionListForm", "types:%d:changeQuestionType" % types.index("MoodleEssay"))
        self.assertEqual(lettoclient.sql("SELECT QUESTIONTYPE FROM question WHERE ID = %s" % first)[0][0],
                         str(9))
        act(s, "questionListForm", "cloneQuestion")
        self.assertEqual(len(ids(name)), len(types) + 1)
        # move the first question one down
        select_question(s, first)
        act(s, "questionListForm", "down")
        self.assertEqual(ids(name)[1], first)
        act(s, "questionListForm", "up")
        self.assertEqual(ids(name)[0], first)
        # copy into the other category, then cut and paste there
        act(s, "questionListForm", "copyQuestion")
        select_category(s, other)
        act(s, "tree", "moveClipToCategory")
        self.assertEqual(len(ids(other)), 1)
        select_category(s, name)
        select_question(s, first)
        act(s, "questionListForm", "cutQuestion")
        select_category(s, other)
        act(s, "tree", "moveClipToCategory")
        self.assertEqual(len(ids(other)), 2)
        self.assertNotIn(first, ids(name))
        # delete into the bin and restore
        select_question(s, ids(other)[0])
        act(s, "questionListForm", "delQuestion")
        self.assertEqual(len(ids(other)), 1)
        act(s, "toolbarForm", "papierkorb")
        row = re.findall(r'id="papierkorbForm:mistkuebel:(\d+):restore"', s.page)[-1]
        act(s, "papierkorbForm", "mistkuebel:%s:restore" % row)
        self.assertEqual(len(ids(other)), 2)
        # no test uses the question
        select_question(s, ids(other)[0])
        act(s, "questionListForm", "loadTests")
        self.assertIn("No records found", re.search(r'id="questionListForm:tests_data"(.*?)</tbody>', s.page,
                                                    re.S).group(1))

    def edit(self, category, typ):
        """a new question of the type in the category, open in the editor"""
        s = self.session
        s.get(MAIN)
        if 'id="toolbarForm:edit"' in s.page:
            s.ajax("toolbarForm", "edit")
        s.get(EDIT)
        select_category(s, category)
        act(s, "questionListForm", insert_button(s, typ))
        return lettoclient.sql("SELECT q.ID FROM question q JOIN category c ON c.ID = q.idCategory "
                               "WHERE c.NAME = '%s' ORDER BY q.ID DESC" % category)[0][0]

    def calculated(self, category, name):
        """job 4's calculated question: two variables with units, Maxima code, two sub-questions with answers"""
        s = self.session
        qid = self.edit(category, "MoodleClozeCalc")
        change(s, "questionFormEdit", "qName", name)
        change(s, "ckEditForm", "qText", "Spannung [Q0] und Leistung [Q1] bei R={R} und I={I}.")
        for var, values, unit in (("R", "I2-2", "Ohm"), ("I", "I3-3", "A")):
            act(s, "dsFrame", "insertDataset", insNewDS=var, insNewDsWert=values, insNewDsEH=unit)
        change(s, "maximaForm", "editorMaxima", "U:R*I; P:U*I;")
        act(s, "subquestForm", "insSubqAnswer")  # the new question's sub-question Q0 gets its answer
        act(s, "subquestForm", "insertSubQuestion")
        for i, (formula, unit) in enumerate((("U", "V"), ("P", "W"))):
            change(s, "subquestForm", "subQuest:%d:grade" % i, "1")
            change(s, "subquestForm", "subQuest:%d:answers:0:text" % i, formula)
            change(s, "subquestForm", "subQuest:%d:answers:0:einheit" % i, unit)
            change(s, "subquestForm", "subQuest:%d:answers:0:fraction" % i, "100")
        act(s, "ckEditForm", "save")
        return qid

    def test_04_edit(self):
        """job 4: a calculated question with units, two sub-questions and their answers is saved, its Maxima code
        run and checked; a multiple-choice and a matching question; feedback texts; the text history; a variable
        with a special character is refused"""
        s = self.session
        category, _ = self.category("Edit")
        qid = self.calculated(category, "Ohm %s" % category)
        self.assertEqual(lettoclient.sql("SELECT NAME, MAXIMA FROM question WHERE ID = %s" % qid),
                         [["Ohm %s" % category, "U:R*I; P:U*I;"]])
        self.assertEqual(lettoclient.sql("SELECT NAME, EINHEIT, ZAHLENBEREICH FROM datasetDefinition WHERE "
                                         "idParent = %s ORDER BY NAME" % qid), [["I", "A", "I3-3"], ["R", "Ohm", "I2-2"]])
        self.assertEqual(lettoclient.sql("SELECT s.NAME, a.TEXT, a.EINHEIT FROM subquestion s JOIN answer a ON "
                                         "a.idAnswer = s.ID WHERE s.PARENT_ID = %s ORDER BY s.NAME" % qid),
                         [["Q0", "U", "V"], ["Q1", "P", "W"]])
        act(s, "maximaForm", "maxima")  # Maxima gets R = 2 Ohm and I = 3 A as numbers
        self.assertEqual(re.search(r'id="maximaResult">(.*?)</span>', s.page, re.S).group(1).split(), ["6.0", "18.0"])
        act(s, "maximaForm", "kontrolle")
        self.assertEqual(re.search(r'id="maximaForm:kontrolleMsg">(.*?)</span>', s.page, re.S).group(1).strip(), "")
        act(s, "dsFrame", "insertDataset", insNewDS="R#", insNewDsWert="1-2", insNewDsEH="")
        self.assertIn("Datensätze dürfen keine Sonderzeichen enthalten!", messages(s))
        # feedback texts and the text history
        change(s, "ckEditForm", "correctFeedback", "Richtig gerechnet")
        change(s, "ckEditForm", "qText", "Die Spannung [Q0] und die Leistung [Q1] bei R={R} und I={I}.")
        act(s, "ckEditForm", "save")
        self.assertIn(["Richtig gerechnet"], lettoclient.sql("SELECT TEXT FROM moodleText WHERE idQuestion = %s" % qid))
        act(s, "ckEditForm", "history")
        history = re.search(r'id="ckEditForm:textHistory_data"(.*?)</tbody>', s.page, re.S).group(1)
        self.assertIn("Spannung [Q0]", history)
        # a multiple-choice question with two answers, one right
        mc = self.edit(category, "MoodleMultichoice")
        change(s, "questionFormEdit", "qName", "MC " + category)
        for i, (answer, right) in enumerate((("Ohm", True), ("Volt", False))):
            change(s, "subquestForm", "inputsMC:%d:feld1" % i, answer)
            if right:
                box = "subquestForm:inputsMC:%d:check" % i
                act(s, "subquestForm", "inputsMC:%d:check" % i, execute=box, event="change", **{box + "_input": "on"})
        act(s, "ckEditForm", "save")
        rows = lettoclient.sql("SELECT a.TEXT, a.FRACTION FROM subquestion s JOIN answer a ON a.idAnswer = s.ID "
                               "WHERE s.PARENT_ID = %s ORDER BY a.TEXT" % mc)
        self.assertEqual([r[0] for r in rows], ["Ohm", "Volt"])
        self.assertGreater(float(rows[0][1]), 0)
        # a matching question with two pairs
        mt = self.edit(category, "MoodleMatching")
        change(s, "questionFormEdit", "qName", "Zuordnung " + category)
        for i, (left, right) in enumerate((("U", "Volt"), ("I", "Ampere"))):
            change(s, "subquestForm", "inputsMC:%d:feld1" % i, left)
            change(s, "subquestForm", "inputsMC:%d:feld2" % i, right)
        act(s, "ckEditForm", "save")
        self.assertEqual(lettoclient.sql("SELECT a.TEXT, a.ANSWER FROM subquestion s JOIN answer a ON a.idAnswer "
                                         "= s.ID WHERE s.PARENT_ID = %s ORDER BY a.TEXT" % mt),
                         [["I", "Ampere"], ["U", "Volt"]])

    def preview_text(self):
        page = self.session.page
        form = page[page.find('<form id="preView"'):]
        return html.unescape(re.sub(r"\s+", " ", re.sub(r"<script.*?</script>|<[^>]+>", " ", form[:form.find("</form>")],
                                                         flags=re.S)))

    def test_10_preview(self):
        """job 10: the editor's preview shows the question as a student sees it; a wrong answer and a right one are
        checked without saving, the answers reset, the values shuffled, the feedback mode switched"""
        s = self.session
        category, _ = self.category("Vorschau")
        self.calculated(category, "Vorschau " + category)
        s.ajax("toolbarForm", "preview")
        self.assertIn(MAIN, s.url)
        self.assertIn("bei R=2.0 Ohm und I=3.0 A", self.preview_text())
        answers = lettoclient.sql("SELECT COUNT(*) FROM testAntwort")[0][0]
        for mode, (u, p) in (("teilweise richtig", ("5 V", "18 W")), ("Frage richtig beantwortet", ("6 V", "18 W"))):
            for i, value in enumerate((u, p)):
                change(s, "preView", "sq:%d:ans:0:answer" % i, value)
            act(s, "preView", "check")
            self.assertIn(mode, self.preview_text())
        self.assertEqual(lettoclient.sql("SELECT COUNT(*) FROM testAntwort")[0][0], answers)  # nothing saved
        act(s, "preView", "reset")
        self.assertEqual(s.forms().forms["preView"][1]["preView:sq:0:ans:0:answer"], "")
        act(s, "previewForm", "mischen")
        self.assertIn("bei R=2.0 Ohm und I=3.0 A", self.preview_text())
        act(s, "previewForm", "feedbackMode")
        self.assertEqual(messages(s).strip(), "")

    def test_09_search(self):
        """job 9: empty search fields are refused; the title finds the category's two questions, one is loaded into
        the tree and one copied into another category"""
        s = self.session
        category, _ = self.category("Suche", ["MoodleEssay", "MoodleMultichoice"])
        other, _ = self.category("Suchziel")
        s.get(MAIN)
        act(s, "searchForm", "doSearch")
        self.assertIn("Alle Suchfelder sind leer", messages(s))
        act(s, "searchForm", "doSearch", title="Neue")
        act(s, "searchForm", "doSearch", title="Neue", category=category.split()[1])
        rows = re.findall(r'id="searchForm:result:(\d+):load"', s.page)
        self.assertEqual(len(rows), 2)
        act(s, "searchForm", "result:0:load")
        self.assertRegex(s.page, r'ui-state-highlight" tabindex="-1" role="treeitem">%s \(' % category)
        act(s, "searchForm", "result:1:copy")
        self.assertIn("Frage wurde in Zwischenablage kopiert!", messages(s))
        select_category(s, other)
        act(s, "tree", "moveClipToCategory")
        self.assertEqual(len(lettoclient.sql("SELECT q.ID FROM question q JOIN category c ON c.ID = q.idCategory "
                                             "WHERE c.NAME = '%s'" % other)), 1)

    def test_11_import_export(self):
        """job 11: a category and a question are exported as .lto and imported again (the category through its
        dialog), a sub-question exported, the category exported as JSON"""
        s = self.session
        category, _ = self.category("Export")
        self.calculated(category, "Export " + category)
        s.get(MAIN)
        select_category(s, category)
        lto = s.submit("tree", "exportCategory")
        self.assertIn("<letto", lto)
        self.assertIn("Export " + category, lto)
        s.get(MAIN)
        json = s.submit("tree", "exportJson")
        self.assertIn("Export " + category, json)
        s.get(MAIN)
        select_question(s, "Export " + category)
        question = s.submit("questionListForm", "exportQuestion")
        self.assertIn("Export " + category, question)
        s.get(EDIT)
        sub = s.submit("subquestForm", "exportSubQuestion")
        self.assertIn("Q0", sub)
        # the category comes back below a new one through the import dialog, the question from its file and from
        # the clipboard text of the question list; a file that is no export is refused
        target, _ = self.category("Import")
        select_category(s, target)
        answer = upload(s, "tree", "importCategory", "kategorie.lto", lto)
        self.assertIn("openDialog('impCatDialog')", answer[-2000:])
        act(s, "impCatForm", "import")
        self.assertEqual(len(lettoclient.sql("SELECT c.ID FROM category c JOIN category p ON p.ID = c.idParent "
                                             "WHERE p.NAME = '%s' AND c.NAME = '%s'" % (target, category))), 1)
        select_category(s, target)
        upload(s, "questionListForm", "importQuestion", "frage.lto", question)
        s.page = s.page.replace('<textarea name="val"></textarea>', '<textarea name="val">%s</textarea>' % html.escape(question))
        act(s, "questionListForm", "insQuestionFromClip")
        self.assertEqual(lettoclient.sql("SELECT q.NAME FROM question q JOIN category c ON c.ID = q.idCategory "
                                         "WHERE c.NAME = '%s'" % target), [["Export " + category]] * 2)
        upload(s, "questionListForm", "importQuestion", "kaputt.lto", "keine Frage")
        self.assertIn("Die Daten aus dem Importfile sind ungültig!", messages(s))

    def test_11_export_picture(self):
        """job 11: a question with a picture uploaded into its text is exported as .lto; the file is well-formed XML
        that holds the picture as a file element of the question text"""
        s = self.session
        category, _ = self.category("BildExport")
        qid = self.edit(category, "MoodleEssay")
        raw(s, "filesForm", "prepareImg", typ="img", id="ckEditForm:qText", index="0")
        upload(s, "filesForm", "upload", "bild.png", base64.b64decode(PNG))
        act(s, "ckEditForm", "save")
        s.get(MAIN)
        select_category(s, category)
        select_question(s, qid)
        lto = ElementTree.fromstring(s.submit("questionListForm", "exportQuestion"))
        self.assertEqual([f.get("filename") for f in lto.iterfind("question/text/file")], ["bild.png"])

    def test_11_import_with_ids(self):
        """job 11: a question exported with its ids (as exportQuestion writes it) and imported unchanged into another
        category gets its own two sub-questions; the exported question keeps its own"""
        s = self.session
        category, _ = self.category("ExportIds")
        original = self.calculated(category, "Ids " + category)
        s.get(MAIN)
        select_category(s, category)
        select_question(s, original)
        lto = s.submit("questionListForm", "exportQuestion")
        target, _ = self.category("ImportIds")
        select_category(s, target)
        upload(s, "questionListForm", "importQuestion", "frage.lto", lto)
        copy = question_id("Ids " + category)
        select_question(s, copy)
        s.ajax("toolbarForm", "preview")
        self.assertEqual(re.findall(r'name="preView:sq:(\d+):ans:0:answer"', s.page), ["0", "1"])
        for qid in (original, copy):
            self.assertEqual(lettoclient.sql("SELECT NAME FROM subquestion WHERE PARENT_ID = %s ORDER BY NAME" % qid),
                             [["Q0"], ["Q1"]])

    def test_05_datasets(self):
        """job 5: a variable's range is edited in its table, the values re-rolled, the intermediate results of
        every dataset listed, a third variable added and deleted again, one imported from a file and removed again
        as unused"""
        s = self.session
        category, _ = self.category("Daten")
        qid = self.calculated(category, "Daten " + category)
        cell = "dsFrame:datasets"
        act(s, "dsFrame", "datasets", execute=cell, event="cellEdit",
            **{cell + "_cellInfo": "0,1,R", cell + "_encodeFeature": "true", cell + ":0:zahlenbereich": "I2-9",
               cell + ":0:zbEditor": cell + ":0:zbEditor"})
        self.assertIn("Datensätze definiert", messages(s))
        act(s, "dsFrame", "mischen")
        self.assertIn("Datensätze wurden neu gewürfelt", messages(s))
        self.assertEqual(lettoclient.sql("SELECT ZAHLENBEREICH FROM datasetDefinition WHERE idParent = %s AND NAME = "
                                         "'R'" % qid), [["I2-9"]])
        act(s, "dsFrame", "zwischenergebnisse")  # each row: R, I and the results U = R*I, P = U*I of its dataset
        rows = re.findall(r'<tr data-ri="\d+"[^>]*>(.*?)</tr>', roles.table_html(s.page, "dsFrame:dsData"), re.S)
        for r, i, u, p in ([float(c.split()[0]) for c in text_cells(row)] for row in rows):
            self.assertEqual((u, p), (r * i, r * i * i))
        self.assertEqual(len(rows), 40)
        act(s, "dsFrame", "insertDataset", insNewDS="X", insNewDsWert="I1-9", insNewDsEH="")
        act(s, "ckEditForm", "save")
        self.assertEqual(len(lettoclient.sql("SELECT NAME FROM datasetDefinition WHERE idParent = %s" % qid)), 3)
        act(s, "dsFrame", "datasets", execute=cell, event="rowSelect",
            **{cell + "_selection": "X", cell + "_instantSelection": "X"})
        act(s, "dsFrame", "deleteDataset")
        act(s, "ckEditForm", "save")
        self.assertEqual(lettoclient.sql("SELECT NAME FROM datasetDefinition WHERE idParent = %s ORDER BY NAME" % qid),
                         [["I"], ["R"]])
        # values of a variable from a file: a header with the name, then one value per dataset
        upload(s, "dsFrame", "importDatasets", "werte.csv", "C\n1\n2\n3\n")
        act(s, "ckEditForm", "save")
        self.assertEqual(lettoclient.sql("SELECT ZAHLENBEREICH, ITEMS FROM datasetDefinition WHERE idParent = %s AND "
                                         "NAME = 'C'" % qid), [["import", "1;2;3"]])
        # the imported C is used nowhere in the question, R and I are: "Unbenutzte entfernen" removes C
        act(s, "dsFrame", "removeDatasets")
        self.assertIn("Nicht verwendete Datensätze wurden entfernt!", messages(s))
        self.assertEqual(lettoclient.sql("SELECT NAME FROM datasetDefinition WHERE idParent = %s ORDER BY NAME" % qid),
                         [["I"], ["R"]])
        self.assertNotIn('data-rk="C"', s.page)

    def test_08_review(self):
        """job 8: a review note with its status is saved and removed; a blocked question is not saved; the
        question's competence table opens"""
        s = self.session
        category, _ = self.category("Review")
        qid = self.calculated(category, "Review " + category)
        act(s, "warningForm", "loadMsg")
        act(s, "warningForm", "processing", message="noch in Arbeit")
        self.assertEqual(lettoclient.sql("SELECT MESSAGE, ICON FROM questioncomment WHERE question_id = %s" % qid),
                         [["noch in Arbeit", "1"]])
        act(s, "warningForm", "loadMsg")
        act(s, "warningForm", "blocked", message="gesperrt")
        change(s, "questionFormEdit", "qName", "Geändert " + category)
        act(s, "ckEditForm", "save")
        self.assertEqual(lettoclient.sql("SELECT NAME FROM question WHERE ID = %s" % qid), [["Review " + category]])
        act(s, "warningForm", "loadMsg")
        act(s, "warningForm", "delMsg")
        self.assertFalse(lettoclient.sql("SELECT ID FROM questioncomment WHERE question_id = %s" % qid))
        act(s, "kompQForm", "toggle")
        self.assertIn('id="kompQForm:zuordnungen"', s.page)

    def test_08_competences(self):
        """job 8: the competences of a category open and are stored whether or not the school has a curriculum, the
        single competence too; the question shows its competence table"""
        s = self.session
        category, _ = self.category("Kompetenz")
        select_category(s, category)
        answer = act(s, "tree", "kompetenzen")
        self.assertIn('id="kompForm:kompetenzen"', answer)
        act(s, "kompForm", "ok")
        self.assertEqual(messages(s).strip(), "")
        answer = act(s, "tree", "kompetenz")
        self.assertIn('id="kompSingleForm:komp"', answer)
        self.assertEqual(messages(s).strip(), "")
        self.calculated(category, "Kompetenz " + category)
        act(s, "kompQForm", "toggle")
        self.assertIn('id="kompQForm:zuordnungen"', s.page)
        act(s, "kompQForm", "toggle")  # closed again
        self.assertNotIn('id="kompQForm:zuordnungen"', s.page)

    def curriculum_topic(self, plan):
        """a curriculum of the subject T16M whose content has a topic of its own, made on the admin's curriculum
        screens; returns the topic"""
        import schooldata
        import test_grades
        schooldata.school_type()  # a topic belongs to the curriculum's school type
        curricula = test_grades.Curricula()
        admin, topic = curricula.dorreza(), "%s Thema %s" % (plan, uuid.uuid4().hex[:6])
        curricula.open_subject(admin, plan, [plan + ";T16M;09WS;100; - Ohm;;Elektrotechnik;Ohmsches Gesetz"])
        for form, button in (("top", "lehrplanDaten"), ("dorrezaForm", "typen:0:typ"), ("dorrezaForm", "save")):
            admin.ajax(form, button)
            admin.get("dorreza/index.jsf")
        test_grades.select_node(admin, "treeForm", "tree", "T16M T16M")
        admin.get("dorreza/index.jsf")
        admin.ajax("li_form", "jahrg:0:lehrinhalte:0:addThema")
        admin.get("dorreza/index.jsf")
        admin.ajax("addThemaForm", "insert", thema=topic)
        admin.get("main.jsf")
        return topic

    def test_08_curriculum_competence(self):
        """job 8: the competences dialog of a category offers the curricula and their subjects, so the category gets
        the topic of a curriculum whose subject T16M is named differently from the category"""
        topic = self.curriculum_topic("Q24-Plan")
        s = self.session
        category, _ = self.category("Lehrplan")
        select_category(s, category)
        act(s, "tree", "kompetenzen")
        roles.select(s, "kompForm", "dorreza", "Q24-Plan")
        roles.select(s, "kompForm", "gegenstand", "T16M")
        act(s, "kompForm", "ok", kompetenzen_input=roles.option(s, "kompForm:kompetenzen", topic))
        self.assertEqual(lettoclient.sql("SELECT k.KOMPETENZ FROM category_kompetenz ck JOIN kompetenz k ON k.ID = "
                                         "ck.kompetenzen_ID JOIN category c ON c.ID = ck.kompetenzCategories_ID "
                                         "WHERE c.NAME = '%s'" % category), [[topic]])

    def test_08_curriculum_change(self):
        """job 8: after another curriculum is chosen in the competences dialog, it offers that curriculum's topics (its
        subject is chosen with it), and the topic ticked is linked to the category"""
        topics = [self.curriculum_topic(plan) for plan in ("Q30-Plan", "Q30-Plan2")]
        s = self.session
        category, _ = self.category("Lehrplanwechsel")
        select_category(s, category)
        act(s, "tree", "kompetenzen")
        for plan, topic in zip(("Q30-Plan", "Q30-Plan2"), topics):
            roles.select(s, "kompForm", "dorreza", plan)
            ticked = roles.option(s, "kompForm:kompetenzen", topic)  # offered, else an AssertionError
        self.assertRaises(AssertionError, roles.option, s, "kompForm:kompetenzen", topics[0])
        act(s, "kompForm", "ok", kompetenzen_input=ticked)
        self.assertEqual(lettoclient.sql("SELECT k.KOMPETENZ FROM category_kompetenz ck JOIN kompetenz k ON k.ID = "
                                         "ck.kompetenzen_ID JOIN category c ON c.ID = ck.kompetenzCategories_ID "
                                         "WHERE c.NAME = '%s'" % category), [[topics[1]]])

    def test_12_encryption_closed(self):
        """job 12: the licence stand-in allows no encryption, so the category offers none"""
        s = self.session
        s.get(MAIN)
        select_category(s, roles.TEACHER)
        self.assertIn('id="tree:private"', s.page)
        self.assertNotIn('id="tree:encrypt', s.page)

    def test_14_settings_help(self):
        """job 14: a personal setting is changed in its table; the program's info, the help of a question type, the
        parser help and the help sub-view"""
        s = self.session
        s.get(MAIN)
        act(s, "toolbarForm", "setup")
        keys = re.findall(r'<tr data-ri="(\d+)"[^>]*><td[^>]*>([^<]+)</td>', s.page[s.page.find('id="configForm:config"'):])
        row = [r for r, k in keys if k == "Toleranz"][0]
        cell = "configForm:config"
        setting = lambda: lettoclient.sql("SELECT c.TEXT FROM configuser c JOIN user u ON u.ID = c.USER_ID WHERE "
                                          "u.NAME = '%s' AND c.NAME = 'Toleranz'" % roles.TEACHER)
        for value, stored in (("2%", [["2%"]]), ("3%", [["3%"]]), ("1%", [])):  # 1%: the global value again
            act(s, "configForm", "config", execute=cell, event="cellEdit",
                **{cell + "_cellInfo": "%s,1" % row, cell + "_encodeFeature": "true", cell + ":%s:text" % row: value,
                   cell + ":%s:textEditor" % row: cell + ":%s:textEditor" % row})
            self.assertEqual(setting(), stored)
        act(s, "toolbarForm", "help")
        self.assertIn("Revision", re.search(r'id="helpText">(.*?)</div>', s.page, re.S).group(1))
        s.ajax("toolbarForm", "helpView")
        self.assertIn('id="help:text"', s.page)
        act(s, "help", "loadHelp", keyword="MoodleCalculated")
        self.assertIn("MoodleCalculated<br/>", s.page)

    def test_15_leave(self):
        """job 15: back to the course from the editor, and logging out"""
        s = roles.login(roles.TEACHER, roles.TEACHER_PWD)
        s.get("main.jsf")
        menu_entry(s, "Beispiele editieren")
        self.assertIn(EDIT, s.url)
        s.ajax("toolbarForm", "letto")
        self.assertIn("/main.jsf", s.url)
        self.assertNotIn("makeLetto", s.url)
        s.get(MAIN)
        s.ajax("toolbarForm", "logout")
        self.assertIn("login", s.url)

    def test_15_confirm_saving_a_question_answered_in_a_test(self):
        """jobs 4 and 15: with the setting "questChangeTestSolved" 1 the editor asks before it saves a question that
        a finished attempt of a test used (confSaveQuestion, confSaveTestQuestion); each answer saves and then replays
        the parked action: overwrite opens the settings, "as own question" selects the chosen question, a new
        question for the test logs out"""
        import test_tests
        test_tests.grading_modes(roles.teacher_session())
        s = self.session
        category, _ = self.category("Bestand", ["MoodleEssay", "MoodleEssay"])
        first, second = [r[0] for r in lettoclient.sql("SELECT q.ID FROM question q JOIN category c ON c.ID = "
                                                       "q.idCategory WHERE c.NAME = '%s' ORDER BY q.ID" % category)]
        points = lambda qid: float(lettoclient.sql("SELECT PUNKTE FROM question WHERE ID = %s" % qid)[0][0])
        tests = ["Q14 %s %s" % (t, category.split()[1]) for t in ("Bestand", "Neu")]
        for test in tests:
            test_tests.test_dialog(s)
            act(s, "createTestForm", "saveActivity", name=test, password="", datum_input=test_tests.TODAY,
                **{"createTestForm:fragenMischen_input": "", "createTestForm:dontLeave_input": ""})
        test_tests.choose(test_tests.open_tree(s), "treeTests", "testTree", tests[0])
        act(s, "treeTests", "workWithTest")
        s.get(MAIN)
        select_category(s, category)
        act(s, "questionListForm", "contextList2", event="rowSelect", **{
            "questionListForm:contextList2_selection": first + "," + second,
            "questionListForm:contextList2_instantSelection": first})
        s.get("main.jsf")
        act(s, "treeTests", "insertQuestions")
        roles.student_session()  # the student of the first class
        test_tests.take(test_tests.student(roles.STUDENT), tests[0])
        in_test = lambda: [r[0] for r in lettoclient.sql(
            "SELECT tf.idQuestion FROM testFrage tf JOIN testGruppe g ON g.ID = tf.idTestGruppe JOIN activity a ON "
            "a.idTest = g.idTest WHERE a.NAME = '%s' ORDER BY tf.idQuestion" % tests[0])]
        self.assertEqual(in_test(), [first, second])
        setting(s, "questChangeTestSolved", "1")
        try:
            s.get(MAIN)
            if 'id="toolbarForm:edit"' in s.page:
                s.ajax("toolbarForm", "edit")
            s.get(EDIT)
            select_category(s, category)
            # overwrite: the question is saved as it is used in the test, then the settings open
            select_question(s, first)
            change(s, "questionFormEdit", "qPunkte", "2")
            self.assertIn("openDialog('confSaveQuestion')", act(s, "toolbarForm", "setup"))
            self.assertEqual(points(first), 1)
            self.assertIn("openDialog('configDial')", act(s, "confSaveQuestionForm", "overwrite"))
            self.assertEqual(points(first), 2)
            self.assertEqual(in_test(), [first, second])
            # as own question: a copy takes the question's place in the category, the test keeps the old one; then
            # the chosen question is shown
            select_question(s, second)
            change(s, "questionFormEdit", "qPunkte", "3")
            self.assertIn("openDialog('confSaveQuestion')", select_question(s, first))
            act(s, "confSaveQuestionForm", "foreign")
            self.assertEqual(lettoclient.sql("SELECT q.PUNKTE FROM question q JOIN category c ON c.ID = q.idCategory "
                                             "WHERE c.NAME = '%s' ORDER BY q.ID" % category), [["2"], ["3"]])
            self.assertEqual(points(second), 1)
            self.assertEqual(s.forms().forms["questionFormEdit"][1]["questionFormEdit:qPunkte"], "2.0")
            # working with another test: the test question dialog; a new question for the answered test, then
            # the logout
            test_tests.choose(test_tests.open_tree(s), "treeTests", "testTree", tests[1])
            act(s, "treeTests", "workWithTest")
            s.get(EDIT)
            change(s, "questionFormEdit", "qPunkte", "4")
            self.assertIn("openDialog('confSaveTestQuestion')", act(s, "toolbarForm", "logout"))
            act(s, "confSaveTestQuestionForm", "split")
            self.assertEqual(points(first), 4)
            self.assertNotIn(first, in_test())
            self.assertEqual(points(in_test()[-1]), 2)
            self.assertIn("login", s.url)
        finally:
            type(self).setUpClass()  # the logout ended the class's session
            setting(self.session, "questChangeTestSolved", "0")

    def test_13_print(self):
        """job 13: a category is printed as the exam question catalogue, a PDF made by pdflatex with the header typed
        into the dialog"""
        s = self.session
        category, _ = self.category("Druck")
        self.calculated(category, "Druck " + category)
        s.get(MAIN)
        select_category(s, category)
        act(s, "tree", "printCategory")
        header = dict(kandidat="Kandidatus", pruefer="Pruefonius", beisitzer="Beisitzonius", gegenstand="Elektrotechnik")
        pdf = s.submit("rdpForm", "print", datensaetze="1", **header)
        self.assertTrue(pdf.startswith("%PDF"), pdf[:200])
        for value in header.values():
            self.assertIn(value, pdf_text(s.raw))

    def test_07_plugins(self):
        """job 7: every registered plug-in type (TestPlugin too) is added to a question and configured through its
        dialog where it has one (Plot with a function, CodeCheck with its sample code tested); the plot's and the test
        plug-in's pictures are drawn; OK writes the [PI ...] string; the plot is shown in the question's preview; a
        plug-in is removed again"""
        s = self.session
        category, _ = self.category("Plugin")
        qid = self.calculated(category, "Plugin " + category)
        act(s, "pluginFormEdit", "pluginUpdate")
        types = re.findall(r'<option value="([^"]*)"', s.page[s.page.find('id="plugin_form:pluginTyp_input"'):][:3000])
        self.assertIn("Plot", types)
        self.assertIn("TestPlugin", types)
        for i, typ in enumerate(types):
            act(s, "plugin_form", "addPlugin", pluginTyp_input=typ)
            act(s, "plugin_form", "pi:%d:config" % i)
            if typ == "Plot":  # a new plot without a function draws its axes
                self.assertIn("data:image/png;base64,", re.search(r'id="confPluginForm:image">(.*?)</span>', s.page,
                                                                   re.S).group(1))
                act(s, "confPluginForm", "store", plotString="f(x):x^2")
            elif typ == "TestPlugin":  # no dialog: its picture is drawn
                act(s, "plugin_form", "pi:%d:image" % i)
                self.assertIn("data:image/png;base64,", re.search(r'id="plugin_form:pluginImage">(.*?)</span>', s.page,
                                                                   re.S).group(1))
            elif typ == "CodeCheck":
                act(s, "confCodeForm", "testeMustercode", mustercode="public class A {}")
                self.assertNotEqual(re.search(r'id="confCodeForm:testErgebnis">(.*?)<', s.page).group(1), "")
                act(s, "confCodeForm", "store")
        act(s, "plugin_form", "ok")
        act(s, "ckEditForm", "save")
        plugins = lettoclient.sql("SELECT PLUGINS FROM question WHERE ID = %s" % qid)[0][0]
        self.assertIn('[PI Plugin%d Plot "f(x):x^2"]' % (types.index("Plot") + 1), plugins)
        for typ in types:
            self.assertIn(" %s " % typ, plugins)
        # the plot's picture in the question text is shown in the editor's preview
        plot = types.index("Plot") + 1
        change(s, "ckEditForm", "qText", 'Spannung [Q0] und Leistung [Q1]. [PIG Plugin%d "x:-5,5"]' % plot)
        act(s, "ckEditForm", "save")
        self.assertIn("data:image/png;base64,", re.search(r'id="preView"[^>]*>(.*?)</div>', s.page, re.S).group(1))
        act(s, "pluginFormEdit", "pluginUpdate")
        act(s, "plugin_form", "pi:%d:remove" % (len(types) - 1), event="click")
        act(s, "plugin_form", "ok")
        act(s, "ckEditForm", "save")
        self.assertNotIn(" %s " % types[-1], lettoclient.sql("SELECT PLUGINS FROM question WHERE ID = %s" % qid)[0][0])

    def test_07_plugin_configs(self):
        """job 7: a MultiMeter is configured in its dialog; a DigiGraph has none, so no "Konfigurieren", and draws
        from the config typed into the plug-in table; each keeps its own config"""
        s = self.session
        category, _ = self.category("PluginKonfig")
        qid = self.calculated(category, "PluginKonfig " + category)
        act(s, "pluginFormEdit", "pluginUpdate")
        for typ in ("MultiMeter", "DigiGraph"):
            act(s, "plugin_form", "addPlugin", pluginTyp_input=typ)
        self.assertNotIn('id="plugin_form:pi:1:config"', s.page)
        act(s, "plugin_form", "pi:0:config")
        act(s, "confPluginForm", "store", plotString="WM01")
        image = lambda: re.search(r'id="plugin_form:pluginImage">(.*?)</span>', s.page, re.S).group(1)
        act(s, "plugin_form", "pi:1:image")
        empty = image()
        act(s, "plugin_form", "pi:1:image", **{"plugin_form:pi:1:pluginConfig": "bit,A:1000,8,0,5:85"})
        self.assertIn("data:image/png;base64,", image())
        self.assertNotEqual(image(), empty)
        act(s, "plugin_form", "ok")
        act(s, "ckEditForm", "save")
        self.assertEqual(lettoclient.sql("SELECT PLUGINS FROM question WHERE ID = %s" % qid)[0][0],
                         '[PI Plugin1 MultiMeter "WM01"],[PI Plugin2 DigiGraph "bit,A:1000,8,0,5:85"]')

    def test_07_plugin_mode(self):
        """job 7: a sub-question set to the plug-in mode gets the question's plug-in and is answered through it in
        the preview"""
        s = self.session
        category, _ = self.category("PluginModus")
        self.edit(category, "MoodleClozeCalc")
        change(s, "questionFormEdit", "qName", "PluginModus " + category)
        change(s, "ckEditForm", "qText", "Punkt [Q0]")
        act(s, "subquestForm", "insSubqAnswer")
        for field, value in (("grade", "1"), ("answers:0:text", "[1,1]"), ("answers:0:fraction", "100")):
            change(s, "subquestForm", "subQuest:0:" + field, value)
        act(s, "pluginFormEdit", "pluginUpdate")
        act(s, "plugin_form", "addPlugin", pluginTyp_input="Plot")
        act(s, "plugin_form", "pi:0:config")
        act(s, "confPluginForm", "store", plotString="f(x)=x^2;input=point")
        act(s, "plugin_form", "ok")
        act(s, "subquestForm", "sqMode", execute="subquestForm:sqMode", event="change", sqMode_input="PLUGIN")
        act(s, "ckEditForm", "save")
        s.ajax("toolbarForm", "preview")
        change(s, "preView", "sq:0:ans:0:answer", '{"points":[{"mx":0,"my":0,"x":1,"y":1}]}')
        act(s, "preView", "check")
        self.assertIn("Frage richtig beantwortet", self.preview_text())

    def test_07_code_check_import(self):
        """job 7: an import typed into the CodeCheck dialog is added by one click on its button, which sends what the
        page's script sends (the p:ajax's process)"""
        s = self.session
        category, _ = self.category("CodeImport")
        self.calculated(category, "CodeImport " + category)
        act(s, "pluginFormEdit", "pluginUpdate")
        act(s, "plugin_form", "addPlugin", pluginTyp_input="CodeCheck")
        act(s, "plugin_form", "pi:0:config")
        button = re.search(r'<button id="confCodeForm:addImport"[^>]*>', s.page).group(0)
        process = re.search(r'p:&quot;([^&]*)&quot;', button).group(1)
        act(s, "confCodeForm", "addImport", execute=process, event="click", importsText="java.util.List")
        self.assertIn("java.util.List", roles.table_html(s.page, "confCodeForm:imports"))

    def test_07_plugin_datasets(self):
        """job 7: OK in the plug-in dialog makes the plug-ins' datasets with values in their ranges (stored in SI units):
        Plot's a (I:1-10), Uhr's t (I:0-719 min) and Dsr's three-phase voltages (C:230arg-120° ...)"""
        s = self.session
        category, _ = self.category("PluginDaten")
        qid = self.calculated(category, "PluginDaten " + category)
        act(s, "pluginFormEdit", "pluginUpdate")
        for i, (typ, config) in enumerate((("Plot", "f(x):a*x^2"), ("Uhr", ""), ("Dsr", "N4(),DS(R1,R2,R3)"))):
            act(s, "plugin_form", "addPlugin", pluginTyp_input=typ)
            if config:
                act(s, "plugin_form", "pi:%d:config" % i)
                act(s, "confPluginForm", "store", plotString=config)
        act(s, "plugin_form", "ok")
        act(s, "ckEditForm", "save")
        items = dict(lettoclient.sql("SELECT NAME, ITEMS FROM datasetDefinition WHERE idParent = %s" % qid))
        for name, low, high in (("a", 1, 10), ("t", 0, 719 * 60)):
            values = [float(v) for v in items[name].split(";") if v]
            self.assertTrue(values and all(low <= v <= high for v in values), (name, values))
        self.assertTrue(items["UQ2"] and items["UQ3"], items)

    def fixed_dataset(self, name, value):
        """the range of the plug-in's dataset set to one value in its table"""
        cell = "dsFrame:datasets"
        act(self.session, "dsFrame", "datasets", execute=cell, event="cellEdit",
            **{cell + "_cellInfo": "0,1," + name, cell + "_encodeFeature": "true", cell + ":0:zahlenbereich": value,
               cell + ":0:zbEditor": cell + ":0:zbEditor"})

    def test_07_multimeter_function(self):
        """job 7: MultiMeter's plug-in function Plugin1(U1) gives the meter's internal resistance in the range for U1
        (2 V: the 3.16 V range, 3.16 MOhm); the preview scores that answer right and the 10 MOhm of 5 V wrong"""
        s = self.session
        category, _ = self.category("Innenwiderstand")
        self.edit(category, "MoodleClozeCalc")
        change(s, "ckEditForm", "qText", "Innenwiderstand [Q0]")
        act(s, "pluginFormEdit", "pluginUpdate")
        act(s, "plugin_form", "addPlugin", pluginTyp_input="MultiMeter")
        act(s, "plugin_form", "pi:0:config")
        act(s, "confPluginForm", "store", plotString="UNIGOR,U1")
        act(s, "plugin_form", "ok")
        self.fixed_dataset("U1", "I2-2")
        act(s, "subquestForm", "insSubqAnswer")
        for field, value in (("grade", "1"), ("answers:0:text", "Plugin1(U1)"), ("answers:0:einheit", "Ohm"),
                             ("answers:0:fraction", "100")):
            change(s, "subquestForm", "subQuest:0:" + field, value)
        act(s, "ckEditForm", "save")
        s.ajax("toolbarForm", "preview")
        for answer, right in (("3.16 MOhm", True), ("10 MOhm", False)):
            change(s, "preView", "sq:0:ans:0:answer", answer)
            act(s, "preView", "check")
            self.assertEqual("Frage richtig beantwortet" in self.preview_text(), right, answer)

    def test_07_clock_template(self):
        """job 7: Uhr's own picture template "w30" draws the question's time (its t, here 630 min) as the clock at
        10:30 is drawn, at 30 % width"""
        s = self.session
        category, _ = self.category("Uhr")
        self.edit(category, "MoodleClozeCalc")
        act(s, "pluginFormEdit", "pluginUpdate")
        act(s, "plugin_form", "addPlugin", pluginTyp_input="Uhr")
        act(s, "plugin_form", "ok")
        self.fixed_dataset("t", "I630-630")
        pictures = []
        for params in ("10:30", "w30"):  # the editor's preview shows the text's picture
            change(s, "ckEditForm", "qText", '[PIG Plugin1 "%s"/]' % params)
            act(s, "ckEditForm", "save")
            pictures += re.findall(r'id="preView"><img [^>]*src="([^"]+)" alt="Bild" style="width:([^;]+);', s.page)
        self.assertEqual(pictures[1], (pictures[0][0], "30%"))

    def test_06_files(self):
        """job 6: a picture pasted from the clipboard, a free-hand drawing, an uploaded picture and an uploaded file
        go into the question text and its files; a file is deleted again"""
        s = self.session
        category, _ = self.category("Bilder")
        qid = self.calculated(category, "Bilder " + category)
        editor = dict(id="ckEditForm:qText", index="0")
        raw(s, "filesForm", "uploadClip", val="data:image/png;base64," + PNG, mode="ckedit", **editor)
        self.assertIn("Image hinzugefügt", messages(s))
        answer = raw(s, "filesForm", "freehand", **editor)
        dialog = re.search(r"pfdlgcid:'([^']+)'", answer.replace("\\", ""))
        s.get("makeLetto/dialoge/freihandDialog.jsf?pfdlgcid=" + dialog.group(1))
        act(s, "freihandForm", "close", img="<svg xmlns='http://www.w3.org/2000/svg'><circle r='5'/></svg>")
        s.get(EDIT)
        raw(s, "filesForm", "freehand", event="dialogReturn", **{"filesForm:freehand_pfdlgcid": dialog.group(1)})
        act(s, "ckEditForm", "save")
        files = lambda: [r[0] for r in lettoclient.sql(
            "SELECT f.FILENAME FROM MoodleFile f JOIN moodleText t ON t.ID = f.idText WHERE t.idQuestion = %s "
            "ORDER BY f.FILENAME" % qid)]
        self.assertEqual(files(), ["Clipboard.png", "Freihand_2.svg"])
        raw(s, "filesForm", "prepareImg", typ="img", **editor)
        upload(s, "filesForm", "upload", "bild.png", base64.b64decode(PNG))
        raw(s, "filesForm", "prepareLink", typ="link", **editor)
        upload(s, "filesForm", "upload", "angabe.txt", "Angabe")
        act(s, "ckEditForm", "save")
        self.assertEqual(files(), ["angabe.txt", "bild.png", "Clipboard.png", "Freihand_2.svg"])
        act(s, "filesForm", "loadFiles")
        act(s, "filesForm", "files:0:delete")
        act(s, "ckEditForm", "save")
        self.assertEqual(len(files()), 3)


if __name__ == "__main__":
    unittest.main()
