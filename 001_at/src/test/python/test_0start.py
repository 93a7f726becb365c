"""First start with an empty database: the first admin is refused because the licence server gives no rest key; the
first set-up that the admin's screens run makes the category tree and the grading schema default."""
import unittest

import lettoclient
import roles
import test_grades
import test_questions
import test_tests


class FirstStart(unittest.TestCase):
    def test_config_page_refuses_admin_without_rest_key(self):
        s = lettoclient.Session()
        self.assertIn("Erstkonfiguration", s.get(""))
        answer = s.ajax("configForm", "setAdmin", loginName="admin", pwd="a", pwdWH="a", info="Schule")
        self.assertIn("Es konnte kein REST-KEY bezogen werden", answer)
        self.assertEqual([["0"]], lettoclient.sql("SELECT count(*) FROM user"))

    def test_set_up_gives_the_category_tree_and_the_grading_schema_default(self):
        """after the seed (tries.md) the admin's screens run the first set-up (ConfigHandler.initTables): the teacher
        opens the question bank and the tests menu, the grade book grades by the bands of the schema default, the
        student's course page opens, and the ids generated later start above the set-up's fixed ids"""
        lettoclient.seed()
        student = roles.student_session()
        t = roles.login(roles.TEACHER, roles.TEACHER_PWD)
        test_questions.menu_entry(t, "Beispielsammlung")
        self.assertIn("tree:catTree", t.page)
        test_tests.open_tree(t)
        test_questions.Bank.setUpClass()  # the admin gives the school a main category
        self.assertIn(test_questions.MAIN_CATEGORY, test_questions.nodes(test_questions.Bank.session))
        self.assertGreaterEqual(int(lettoclient.sql("SELECT SEQ_COUNT FROM SEQUENCE")[0][0]), 211345633)
        t.menu(roles.SCHOOL_YEAR)
        t.ajax("schuljahr_form", "klassen:0:faecher:0:beurteilungen")
        t.get("main.jsf")
        t.ajax("beurteilungTable", "tab:0:indiv")
        t.get("main.jsf")
        self.assertIn(">Prüfung<", t.page)
        t.ajax("neueBeurteilung", "arten:1:art")
        t.get("main.jsf")
        self.assertIn("2 81.0%", test_grades.change(t, "neueBeurteilung", "eingabe", eingabe="2"))
        t.get("main.jsf")
        t.ajax("neueBeurteilung", "save", fragetext="Erster Start")
        student.get("main.jsf")  # the student's class page asks the course's schema whether to show his grades
        student.menu([n for n in student.forms().nodes if n.endswith(roles.CLASSES[0])][0])
