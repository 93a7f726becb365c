"""Online tests (issue #15): the teacher sets up, supervises and evaluates tests through the test tree, the test
dialogs and the test pages of main.xhtml; the student's side goes through the role switch (roles.py).
A test needs an online test mode of the school's grading schema: the teacher marks the grading types as online
tests on his "Beurteilung" page; without a grading schema in the program's database the tests are skipped."""
import datetime
import html
import re
import unittest

import lettoclient
import roles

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
    if not lettoclient.sql("SELECT ID FROM beurteilungsconfig WHERE DEFAULTSCHEMA = 1"):
        raise unittest.SkipTest("the program's database has no grading schema, so a course has no online test mode")
    teacher.menu("Beurteilung")
    for name, flags in MODES.items():
        for flag in ("online",) + flags:
            if not lettoclient.sql("SELECT ID FROM beurteilungsartGlobal WHERE NAME = '%s' AND %s = 1"
                                   % (name, {"checkPossible": "CHECKPOSSIBLE"}.get(flag, flag.upper()))):
                i = roles.row(teacher, "beurteilungsartForm:global", name)
                act(teacher, "beurteilungsartForm", "global:%s:%s" % (i, flag), execute="@this", event="valueChange",
                    **{"beurteilungsartForm:global:%s:%s_input" % (i, flag): "on"})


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
