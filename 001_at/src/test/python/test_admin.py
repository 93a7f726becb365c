"""School and server administration (issue 13): the global and admin menus' pages and their jobs, through the
program's pages as roles.py logs in."""
import re
import unittest

import lettoclient
import roles
from roles import act


def sql(statement):
    return lettoclient.sql(statement)


def msg(session):
    return roles.messages(session.page)


def setUpModule():
    roles.student_session()


def root(label):
    """the seeded global user on a page of his menu"""
    session = lettoclient.Session()
    session.login()
    session.menu(label)
    return session


def admin(label):
    session = roles.admin_session()
    session.menu(label)
    return session


class GlobalPages(unittest.TestCase):
    def test_school_data_saved_and_new_school_refused_by_the_licence_server(self):
        s = root("Schul-Konfigurationen")
        act(s, "schulenForm", "schulen:%s:changeSchule" % roles.row(s, "schulenForm:schulen", lettoclient.SCHOOL))
        self.assertIn(roles.ADMIN, s.page)
        act(s, "schulForm", "saveSelSchule", adresse="Schulgasse 13", adminPwd="")
        self.assertEqual([["Schulgasse 13"]], sql("SELECT ADRESSE FROM schule WHERE NAME = '%s'" % lettoclient.SCHOOL))
        act(s, "schulenForm", "newSchule")
        act(s, "schulForm", "saveSchule", name="Neue Schule 13", adminName="neuadmin13", adminPwd="x")
        self.assertIn("RESTKEYFAIL", msg(s))
        self.assertEqual([], sql("SELECT ID FROM schule WHERE NAME = 'Neue Schule 13'"))

    def test_school_image_upload_shows_the_image(self):
        s = root("Schul-Konfigurationen")
        act(s, "schulenForm", "schulen:0:changeSchule")
        roles.upload(s, "schulForm", "image", "logo.jpg", b"\xff\xd8\xff\xe0JFIF13")
        self.assertIn("base64,/9j/4EpGSUYxMw==", s.page)

    def test_configuration_value_inserted_saved_helped_and_deleted(self):
        s = root("ADMIN Globale Konfiguration")
        act(s, "globalForm", "insert", execute="globalForm:insert globalForm:insKey", insKey="wert13")
        self.assertEqual([[""]], sql("SELECT TEXT FROM globalconfig WHERE NAME = 'wert13' AND idSchule IS NULL"))
        act(s, "globalForm", "insert", execute="globalForm:insert globalForm:insKey", insKey="wert13")
        self.assertIn("Dieser Eintrag existiert schon!", msg(s))
        act(s, "globalForm", "changeHelp", execute="globalForm:changeHelp globalForm:key globalForm:insKey",
            key="wert13", insKey="Hilfe 13")
        i = roles.row(s, "globalForm:configs", "wert13")
        act(s, "globalForm", "configs:%s:save" % i, execute="globalForm:configs:%s:save globalForm:configs:%s:text" % (i, i),
            **{"globalForm:configs:%s:text" % i: "Inhalt 13"})
        self.assertEqual([["Inhalt 13", "Hilfe 13"]], sql("SELECT TEXT, HELP FROM globalconfig WHERE NAME = 'wert13'"))
        act(s, "globalForm", "configs:%s:delete" % roles.row(s, "globalForm:configs", "wert13"), execute="@this")
        self.assertEqual([], sql("SELECT TEXT FROM globalconfig WHERE NAME = 'wert13'"))
        act(s, "globalForm", "reloadLettoProperties", execute="@this")

    def test_school_configuration_value_of_the_admin(self):
        s = admin("Globale Konfiguration")
        self.assertIn("AllowEmptyQuest", s.page)
        act(s, "globalForm", "insert", execute="globalForm:insert globalForm:insKey", insKey="schulwert13")
        self.assertEqual([["900001"]], sql("SELECT idSchule FROM globalconfig WHERE NAME = 'schulwert13'"))

    def test_ip_configuration_shows_the_licence_servers_refusals(self):
        s = root("IP-Konfiguration")
        self.assertIn("kein Restkey Definiert", s.page)
        act(s, "ipForm", "ping")
        self.assertIn("Ping nicht erfolgreich!", s.page)
        for button in ("requestRestKey", "requestNewRestKey"):
            act(s, "ipForm", button, ip1="127.0.0.1", dns1="schule.test")
            self.assertIn("REST-Key konnte nicht geladen werden", msg(s))
        act(s, "ipForm", "actualSchullizenzen")
        self.assertNotIn("Schullizenzen wurden aktualisiert", msg(s))

    def test_lti_keys_stored_and_the_service_not_reached(self):
        s = root("LTI-Konfiguration")
        act(s, "ltiForm", "defineLtiKeys")
        keys = dict(sql("SELECT NAME, TEXT FROM globalconfig WHERE NAME IN ('lti_public_key', 'lti_private_key', "
                        "'lti_rest_key', 'lti_port', 'lti_anmelde_url')"))
        self.assertEqual("9090", keys["lti_port"])
        self.assertTrue(keys["lti_public_key"] and keys["lti_private_key"] and keys["lti_rest_key"])
        self.assertIn("/oidc/login_initiations", keys["lti_anmelde_url"])
        self.assertIn(keys["lti_public_key"], s.page)
        act(s, "ltiForm", "pingLtiService")
        self.assertIn("LTI-Service ist nicht gestartet!", msg(s))
        act(s, "ltiForm", "startLtiService")
        act(s, "ltiForm", "stopLtiService")
        self.assertIn("LTI nicht verbunden!", s.page)
        self.assertIn("LTI-Service: Ping war nicht erfolgreich!", root("Konfigurations-Check").page)

    def test_update_and_commands_need_the_lti_service(self):
        s = root("Update Letto")
        act(s, "updateForm", "updateLetto")
        self.assertIn("Update kann nur", s.page)
        act(s, "updateForm", "executeLti", cmd="")
        self.assertIn("ERROR : Das Eingabefeld", s.page)
        act(s, "updateForm", "executeLti", cmd="ls")
        self.assertIn("ERROR : Das LTI-Service ist nicht gestartet", s.page)

    def test_mail_parameters_saved(self):
        s = root("Mail-Konfiguration")
        act(s, "mailForm", "save", mailParams="mail.smtp.host=localhost;mail.to=schule13@schule.test")
        self.assertEqual([["mail.smtp.host=localhost;mail.to=schule13@schule.test"]],
                         sql("SELECT TEXT FROM globalconfig WHERE NAME = 'mailParams' AND idSchule IS NULL"))

    def test_database_cleaning_and_restart(self):
        s = root("Database-Dump")
        act(s, "dumpForm", "restartDatabase")
        self.assertIn("restartdatabase.sh nicht installiert", s.page)
        act(s, "dumpForm", "datenbankBereinigen")
        self.assertEqual([["0"]], sql("SELECT count(*) FROM logmsg"))

    def test_database_search_by_id_jpql_and_sql(self):
        s = root("Database-Test")
        act(s, "databaseForm", "search", className="User", id="900001")
        self.assertIn(">root<", roles.table_html(s.page, "databaseForm:erg"))
        act(s, "databaseForm", "search", jpaQuery="select s from Schuljahr s")
        self.assertIn(roles.SCHOOL_YEAR, roles.table_html(s.page, "databaseForm:results"))
        act(s, "databaseForm", "search", jpaQuery="select NAME, KUERZEL from gegenstand order by NAME", nativesql_input="on")
        self.assertIn(roles.SUBJECTS[1][1], roles.table_html(s.page, "databaseForm:results"))

    def test_ad_check_shows_four_results_for_a_server_that_does_not_answer(self):
        s = root("AD-Check")
        act(s, "adForm", "check", ADServer="localhost:1", LDAPServer="ldap://localhost:1", domain="schule",
            user="lehrer", pwd="falsch")
        self.assertIn("Achtung: Login über LDAP oder AD gescheitert!", s.page)
        for i in range(1, 5):
            self.assertRegex(s.page, r'id="adForm:msg%d">[^<]+<' % i)

    def test_statistics_count_teachers_and_students(self):
        roles.student_session()
        s = roles.teacher_session()
        s.menu("Statistik")
        self.assertRegex(s.page, r">%s</td><td[^>]*>[1-9]\d*</td><td[^>]*>\d+</td>" % lettoclient.SCHOOL)


if __name__ == "__main__":
    unittest.main()


def user_id(name):
    return sql("SELECT ID FROM user WHERE NAME = '%s'" % name)[0][0]


class AdminPages(unittest.TestCase):
    def new_user(self, s, kind, name, **fields):
        act(s, "usersForm", "neuLehrer" if kind == "Lehrer" else "neuSchueler")
        act(s, "userForm", "speichern", name=name, **fields)

    def test_users_made_searched_renamed_and_deleted(self):
        s = admin("Benutzer")
        self.new_user(s, "Lehrer", "ulehrer13", vorname="Ute", nachname="Lehrer13", pwd="Start-13")
        self.new_user(s, "Schueler", "uschueler13", vorname="Udo", nachname="Schueler13")
        self.assertEqual([["1", "0"], ["0", "1"]], sql("SELECT ISTEACHER, ISSTUDENT FROM user WHERE NAME LIKE 'u%13' ORDER BY NAME"))
        self.assertNotEqual([[""]], sql("SELECT TEMPPASSWORT FROM user WHERE NAME = 'ulehrer13'"))
        act(s, "usersForm", "search", searchMode_input="Lehrer", nachname="Lehrer13")
        self.assertIn("ulehrer13", roles.table_html(s.page, "usersForm:users"))
        self.assertNotIn("uschueler13", roles.table_html(s.page, "usersForm:users"))
        act(s, "usersForm", "search", searchMode_input="Alle", nachname="", loginname="uschueler")
        self.assertIn("uschueler13", roles.table_html(s.page, "usersForm:users"))
        act(s, "usersForm", "search", loginname="", vorname="Ute")
        self.assertEqual(["ulehrer13"], re.findall(r">(u\w+13)<", roles.table_html(s.page, "usersForm:users")))
        act(s, "usersForm", "users:0:select", vorname="")
        act(s, "userForm", "name", event="change", name="uschueler13")
        self.assertIn("Doppelter User-Name!", msg(s))
        act(s, "userForm", "changeToStudent", name="ulehrer13")
        act(s, "userForm", "speichern")
        self.assertEqual([["0", "1"]], sql("SELECT ISTEACHER, ISSTUDENT FROM user WHERE NAME = 'ulehrer13'"))
        act(s, "userForm", "changeToLehrer")
        act(s, "userForm", "loeschen")
        self.assertEqual([], sql("SELECT ID FROM user WHERE NAME = 'ulehrer13'"))

    def test_student_takes_data_of_the_user_with_the_same_name(self):
        s = admin("Benutzer")
        self.new_user(s, "Schueler", "talt13", vorname="Tina", nachname="Alt13")
        old = user_id("talt13")
        self.new_user(s, "Schueler", "tneu13", vorname="", nachname="")
        act(s, "usersForm", "search", loginname="tneu13")
        act(s, "usersForm", "users:0:select", loginname="tneu13")
        act(s, "userForm", "name", event="change", name="talt13")
        self.assertIn("talt13: Tina Alt13", s.page)
        act(s, "userForm", "takeData", name="talt13")
        self.assertEqual([["Tina", "Alt13"]], sql("SELECT VORNAME, NACHNAME FROM user WHERE NAME = 'talt13'"))
        self.assertEqual([], sql("SELECT ID FROM user WHERE ID = %s" % old))

    def test_school_year_saved_purged_and_deleted(self):
        s = admin("Schuljahr")
        act(s, "schuljahr_form", "neu")
        act(s, "schuljahr_form", "speichern", name="2001/02", von_input="2001-09-01", bis_input="2002-08-31")
        self.assertEqual([["2001-09-01"]], sql("SELECT DATE(VON) FROM schuljahr WHERE NAME = '2001/02'"))
        i = roles.row(s, "schuljahr_form:schuljahre", "2001/02")
        for mode in ("0", "1", "2", "4"):
            act(s, "schuljahr_form", "bereinigen", modeLoeschen_input=mode)
        act(s, "schuljahr_form", "schuljahre:%s:loeschen" % i)
        self.assertIn("Protokoll", s.page)
        act(s, "schuljahr_form", "schuljahre:%s:logFile" % roles.row(s, "schuljahr_form:schuljahre", "2001/02"))
        act(s, "schuljahr_form", "bereinigenGlobal", modeLoeschen_input="5")
        self.assertIn("nicht für alle Schuljahre implementiert", msg(s))
        act(s, "schuljahr_form", "schuljahre:%s:loeschenAll" % roles.row(s, "schuljahr_form:schuljahre", "2001/02"))
        self.assertEqual([], sql("SELECT ID FROM schuljahr WHERE NAME = '2001/02'"))

    def test_classes_made_edited_semestered_and_deleted(self):
        s = admin("Klasse")
        roles.select(s, "klassenForm", "schuljahr", roles.SCHOOL_YEAR)
        for name in ("3KL", "4KL"):
            act(s, "klassenForm", "neueKlasse")
            act(s, "klasseForm", "storeKlasse", name=name, jahrgang=name[0], schulstufe="1" + name[0])
        self.assertIn("Klasse wurde erfolgreich gespeichert!", msg(s))
        act(s, "klassenForm", "klassen:%s:edit" % roles.row(s, "klassenForm:klassen", "4KL"))
        act(s, "klasseForm", "storeKlasse", name="4KLX")
        ids = [r[0] for r in sql("SELECT ID FROM klasse WHERE NAME IN ('3KL', '4KLX') ORDER BY NAME")]
        self.assertEqual(2, len(ids))
        act(s, "klassenForm", "addSemestriertToKlasses", **{"klassenForm:klassen_selection": ",".join(ids),
                                                            "semestriert_input": "wechselnd"})
        table = roles.table_html(s.page, "klassenForm:klassen")
        self.assertRegex(table, r">3KL<.*>Wintersemester<")
        self.assertRegex(table, r">4KLX<.*>Sommersemester<")
        act(s, "klassenForm", "addDorrezaToKlasses", **{"klassenForm:klassen_selection": ids[0]})
        self.assertIn("Dorreza muss ausgewählt sein!", msg(s))
        act(s, "klassenForm", "delSelKlasses", **{"klassenForm:klassen_selection": ",".join(ids)})
        self.assertEqual([], sql("SELECT ID FROM klasse WHERE NAME IN ('3KL', '4KLX')"))
