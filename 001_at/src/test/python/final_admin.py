"""Jobs of the global administration that change what the other tests rely on (issue 13); run.py runs this module
after all other tests and the page check: the seeded global user becomes admin of the school, all students are
anonymised."""
import unittest

import lettoclient
import roles
from roles import act


def root(label):
    session = lettoclient.Session()
    session.login()
    session.menu(label)
    return session


class LastGlobalJobs(unittest.TestCase):
    def test_anonymize_renames_every_student_and_logs_out(self):
        admin = roles.admin_session()
        admin.get("main.jsf")
        admin.menu("Benutzer")
        act(admin, "usersForm", "neuSchueler")
        act(admin, "userForm", "speichern", name="anonym13", vorname="Anna", nachname="Anonym13", email="anna13@schule.at")
        student = lettoclient.sql("SELECT ID FROM user WHERE NAME = 'anonym13'")[0][0]
        s = root("Database-Test")
        s.submit("databaseForm", "anonymize")
        self.assertIn("loginForm", s.page)
        self.assertNotIn("navigation_test", s.page)
        self.assertEqual([["s" + student, student, "Schüler", ""]],
                         lettoclient.sql("SELECT NAME, VORNAME, NACHNAME, EMAIL FROM user WHERE ID = %s" % student))
        self.assertEqual([["0"]], lettoclient.sql("SELECT count(*) FROM user WHERE ISSTUDENT = 1 AND "
                                                  "(NAME <> CONCAT('s', ID) OR IFNULL(EMAIL, '') <> '')"))

    def test_root_becomes_admin_of_the_school_once(self):
        s = root("Schul-Konfigurationen")
        act(s, "schulenForm", "schulen:%s:saveRootAsAdmin" % roles.row(s, "schulenForm:schulen", lettoclient.SCHOOL))
        self.assertIn("loginForm", s.page)
        self.assertNotIn("navigation_test", s.page)
        self.assertEqual([["1", "900001"]], lettoclient.sql("SELECT ISADMIN, idSchule FROM user WHERE NAME = 'root'"))
        s = root("Schul-Konfigurationen")
        act(s, "schulenForm", "schulen:%s:saveRootAsAdmin" % roles.row(s, "schulenForm:schulen", lettoclient.SCHOOL))
        self.assertIn("Angemeldeter Benutzer ist bereits einer Schule zugeteilt!", roles.messages(s.page))
