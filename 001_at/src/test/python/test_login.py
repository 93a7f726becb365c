"""Log in and out, the role menu, the health probes (issue: main page and logging in)."""
import unittest

import lettoclient


class Login(unittest.TestCase):
    def test_global_user_logs_in_and_sees_the_global_menu(self):
        s = lettoclient.Session()
        s.login()
        self.assertIn("main.jsf", s.url)
        self.assertIn("Schul-Konfigurationen", s.forms().nodes)

    def test_wrong_password_is_refused_with_its_message(self):
        s = lettoclient.Session()
        page = s.login(pwd="falsch")
        self.assertIn("login.jsf", s.url)
        self.assertIn("konnte nicht gefunden werden", page)

    def test_logout_leads_to_the_login_page_and_ends_the_session(self):
        s = lettoclient.Session()
        s.login()
        s.submit("form_role", "logout")
        self.assertIn("loginForm", s.page)
        self.assertIn("loginForm", s.get("main.jsf"))

    def test_health_probes_read_and_write_the_database(self):
        s = lettoclient.Session()
        self.assertIn("ok", s.get("db_write.jsf"))
        first = lettoclient.sql("SELECT WERT FROM Info WHERE NAME = 'write'")
        s.get("db_write.jsf")
        self.assertEqual(int(first[0][0]) + 1, int(lettoclient.sql("SELECT WERT FROM Info WHERE NAME = 'write'")[0][0]))
        self.assertIn("ok", s.get("db_read.jsf"))

    def test_token_and_lti_log_ins_show_the_sign_in_services_refusal(self):
        s = lettoclient.Session()
        self.assertIn("TempToken ist ungültig", s.get("loginToken.jsf?token=abc"))
        self.assertIn("LTI-Service ist nicht gestartet", s.get("loginLti.jsf?token=abc&data=xyz"))
