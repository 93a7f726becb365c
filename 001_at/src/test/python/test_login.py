"""Log in and out, the role menu, the health probes (issue: main page and logging in)."""
import time
import unittest

import lettoclient
import roles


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

    def test_second_login_sends_the_first_session_to_the_double_login_page(self):
        first = lettoclient.Session()
        first.login()
        lettoclient.Session().login()
        self.assertIn("doubleForm", first.get("main.jsf"))
        first.submit("doubleForm", "logout")
        self.assertIn("loginForm", first.page)
        self.assertIn("navigation_test", first.login())

    def test_health_probes_read_and_write_the_database(self):
        s = lettoclient.Session()
        self.assertIn("ok", s.get("db_write.jsf"))
        self.assertEqual(1, len(lettoclient.sql("SELECT WERT FROM Info WHERE NAME = 'write'")))
        self.assertIn("ok", s.get("db_read.jsf"))

    def test_token_and_lti_log_ins_show_the_sign_in_services_refusal(self):
        s = lettoclient.Session()
        self.assertIn("TempToken ist ungültig", s.get("loginToken.jsf?token=abc"))
        self.assertIn("LTI-Service ist nicht gestartet", s.get("loginLti.jsf?token=abc&data=xyz"))

    def test_school_admin_logs_in_with_the_admin_menu(self):
        self.assertIn("Daten-Import UNTIS", roles.admin_session().forms().nodes)

    def test_teacher_who_is_no_admin_is_refused_by_the_licence_check_and_stays_logged_out(self):
        roles._new_user(roles.admin_session(), "Lehrer", "ohnelizenz", "Olga", "Ohne", "Temp-Pwd-2")
        s = lettoclient.Session()
        self.assertIn("Lizenz abgelaufen", s.login("ohnelizenz", "falsch"))
        self.assertIn("loginForm", s.get("main.jsf"))
        self.assertIn("Lizenz abgelaufen", s.login("ohnelizenz", "Temp-Pwd-2"))
        self.assertIn("loginForm", s.get("main.jsf"))

    def test_second_schools_admin_logs_in_by_his_name_and_again_through_his_schools_login_page(self):
        roles.give_admin(lettoclient.SCHOOL2, "zweitadmin", "Admin-Pwd-2")
        s = roles.login("zweitadmin", "Admin-Pwd-2")
        self.assertIn("Daten-Import UNTIS", s.forms().nodes)
        s.submit("form_role", "logout")
        self.assertIn("schule=" + lettoclient.SCHOOL2, s.url)
        s.submit("loginForm", "login", userName="zweitadmin", pwd="Admin-Pwd-2")
        self.assertIn("Daten-Import UNTIS", s.forms().nodes)

    def test_login_stores_the_users_svn_password(self):
        lettoclient.Session().login()
        self.assertRegex(lettoclient.sql("SELECT SVNPASSWORT FROM user WHERE NAME = '%s'" % lettoclient.GLOBAL_USER)[0][0],
                         "^[A-Za-z0-9]{15}$")

    def test_cpu_load_is_stored_a_minute_after_the_start(self):
        lettoclient.Session().get("letto/login.jsf")  # the application starts with its first page
        for _ in range(100):
            if lettoclient.sql("SELECT COUNT(*) FROM cpu") != [["0"]]:
                break
            time.sleep(1)
        self.assertNotEqual([["0"]], lettoclient.sql("SELECT COUNT(*) FROM cpu"))

    def test_disabled_user_is_refused_with_its_message(self):
        admin = roles.admin_session()
        roles._new_user(admin, "Lehrer", "gesperrt", "Gerd", "Sperre", "Temp-Pwd-5", is_admin=True)
        s = lettoclient.Session()
        s.login("gesperrt", "Temp-Pwd-5")
        s.submit("pwdForm", "save", pwdOld="Temp-Pwd-5", pwd="Pwd-5", pwdRepeat="Pwd-5")
        admin.menu("Benutzer")
        roles.act(admin, "usersForm", "search", loginname="gesperrt")
        roles.act(admin, "usersForm", "users:%s:select" % roles.row(admin, "usersForm:users", "gesperrt"))
        roles.act(admin, "userForm", "speichern", isAdmin_input="on", disabled_input="on")
        self.assertIn("wurde deaktiviert", lettoclient.Session().login("gesperrt", "Pwd-5"))

    def test_temporary_password_is_replaced_then_changed_with_the_profile(self):
        roles._new_user(roles.admin_session(), "Lehrer", "neulehrer", "Nora", "Neu", "Temp-Pwd-3", is_admin=True)
        s = lettoclient.Session()
        s.login("neulehrer", "Temp-Pwd-3")
        s.submit("pwdForm", "save", pwdOld="Temp-Pwd-3", pwd="Pwd-3", pwdRepeat="anders")
        self.assertIn("Passwortbestätigung passt nicht", s.page)
        s.login("neulehrer", "Temp-Pwd-3")
        s.submit("pwdForm", "save", pwdOld="Temp-Pwd-3", pwd="Pwd-3", pwdRepeat="Pwd-3")
        s.menu("Profil anzeigen")
        roles.act(s, "form_userProfile", "save", vorname="Nina")
        self.assertEqual([["Nina"]], lettoclient.sql("SELECT VORNAME FROM user WHERE NAME = 'neulehrer'"))
        answer = roles.act(s, "form_changePwd", "changePwd", pwdOld="Pwd-3", pwd="Pwd-3", pwdRepeat="Pwd-3")
        self.assertIn("nicht das gleiche Passwort", answer)
        roles.act(s, "form_changePwd", "changePwd", pwdOld="Pwd-3", pwd="Pwd-4", pwdRepeat="Pwd-4")
        self.assertIn("navigation_test", lettoclient.Session().login("neulehrer", "Pwd-4"))

    def test_own_setting_is_stored_for_the_user(self):
        roles.teacher_session()
        s = roles.login(roles.TEACHER, roles.TEACHER_PWD)
        s.menu("User-Konfiguration")
        row = roles.row(s, "form_userconf:configs", "AllowEmptyQuest")
        s.ajax("form_userconf", "configs", event="cellEdit", **{"form_userconf:configs_cellInfo": row + ",1",
                                                               "form_userconf:configs:%s:text" % row: "true"})
        self.assertEqual([["1"]], lettoclient.sql("SELECT c.TEXT FROM configuser c JOIN user u ON u.ID = c.USER_ID "
                                                     "WHERE u.NAME = '%s' AND c.NAME = 'AllowEmptyQuest'" % roles.TEACHER))

    def test_teacher_acts_as_a_student_of_his_class_and_returns(self):
        roles.student_session()
        s = roles.act_as("Schueler", roles.STUDENT)
        self.assertIn("Dashboard", s.forms().nodes)
        self.assertIn("form_dashboard", s.menu("Dashboard"))
        s.submit("form_role", "changeRole", role_input="Admin")
        s.get("main.jsf")
        self.assertIn("Daten-Import UNTIS", s.forms().nodes)

    def test_teacher_acts_as_another_teacher(self):
        admin = roles.admin_session()
        if not roles.exists("vertretung"):
            roles._new_user(admin, "Lehrer", "vertretung", "Vera", "Vertretung", "Temp-Pwd-6")
        s = roles.login(roles.TEACHER, roles.TEACHER_PWD)
        s.submit("form_role", "changeTeacher", role_input="Lehrer")
        s.submit("form_role", "changeUserRole", curUser_input=roles.option(s, "form_role:curUser", "vertretung"))
        s.get("main.jsf")
        self.assertIn("<td>%s vertretung</td>" % roles.TEACHER, s.page)
        self.assertIn("Klassenzuordnung", s.forms().nodes)
        self.assertNotIn("Daten-Import UNTIS", s.forms().nodes)
