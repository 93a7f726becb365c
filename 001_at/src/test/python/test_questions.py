"""Question bank jobs (makeLetto/main.jsf, makeLetto/edit.jsf) through the program's pages, as the school admin who
is also a teacher (roles.teacher_session). The school admin gives the school the main category MAIN on the admin's
"Kategorien" screen; each test works in categories of its own below the teacher's own category."""
import html
import re
import unittest
import uuid

import lettoclient
import roles
from roles import act

MAIN, EDIT = "makeLetto/main.jsf", "makeLetto/edit.jsf"
MAIN_CATEGORY = "Q14Fach"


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


def text(session):
    return html.unescape(re.sub(r"\s+", " ", re.sub(r"<[^>]+>", " ", re.sub(r"<script.*?</script>", "", session.page,
                                                                              flags=re.S))))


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

    def test_03_questions(self):
        """job 3: every question type is inserted, a type changed, a question cloned, copied and cut and pasted,
        moved, deleted into the bin and restored from it; which tests use it"""
        s = self.session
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
        act(s, "maximaForm", "maxima")
        self.assertIn("I*R", re.search(r'id="maximaResult">(.*?)</span>', s.page, re.S).group(1))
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


if __name__ == "__main__":
    unittest.main()
