"""School and server administration (issue 13): the global and admin menus' pages and their jobs, through the
program's pages as roles.py logs in."""
import base64
import io
import os
import re
import struct
import unittest
import zipfile

import lettoclient
import roles
import schooldata
from roles import act


def sql(statement):
    return lettoclient.sql(statement)


DEFAULT = "default"  # the first set-up's grading schema (ConfigHandler.initTables)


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
    session.get("main.jsf")
    session.menu(label)
    return session


class GlobalPages(unittest.TestCase):
    def test_school_data_saved_and_new_school_refused_by_the_licence_server(self):
        s = root("Schul-Konfigurationen")
        act(s, "schulenForm", "initSchulen")
        act(s, "schulenForm", "schulen:%s:changeSchule" % roles.row(s, "schulenForm:schulen", lettoclient.SCHOOL))
        self.assertIn(roles.ADMIN, s.page)
        act(s, "schulForm", "saveSelSchule", adresse="Schulgasse 13", adminPwd="")
        self.assertEqual([["Schulgasse 13"]], sql("SELECT ADRESSE FROM schule WHERE NAME = '%s'" % lettoclient.SCHOOL))
        act(s, "schulenForm", "newSchule")
        act(s, "schulForm", "saveSchule", name="Neue Schule 13", adminName="neuadmin13", adminPwd="x")
        self.assertIn("RESTKEYFAIL", msg(s))
        self.assertEqual([], sql("SELECT ID FROM schule WHERE NAME = 'Neue Schule 13'"))

    def test_school_type_given_to_the_school_saved_and_removed(self):
        typ = schooldata.school_type()
        s = root("Schul-Konfigurationen")
        act(s, "schulenForm", "schulen:%s:changeSchule" % roles.row(s, "schulenForm:schulen", lettoclient.SCHOOL))
        s.get("main.jsf")
        s.menu("Schultyp")
        i = roles.row(s, "schultypenForm:schultypen", schooldata.SCHOOL_TYPE)
        act(s, "schultypenForm", "schultypen:%s:addSchultyp" % i)
        self.assertIn(schooldata.SCHOOL_TYPE, roles.table_html(s.page, "schultypenForm:schulTypen"))
        act(s, "schultypenForm", "saveSelSchule")
        joined = "SELECT schulTypen_ID FROM schule_schultyp WHERE schulen_ID = 900001"
        self.assertEqual([[typ]], sql(joined))
        act(s, "schultypenForm", "schultypen:%s:delSchultyp" % i)
        self.assertEqual([], sql(joined))
        self.assertNotIn(schooldata.SCHOOL_TYPE, roles.table_html(s.page, "schultypenForm:schulTypen"))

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
        act(s, "schuljahr_form", "neu")
        act(s, "schuljahr_form", "speichern", name="2002/03", von_input="2002-09-01", bis_input="2003-08-31")
        act(s, "schuljahr_form", "removeSchuljahre", bisDate_input="2004-01-01")
        self.assertEqual([], sql("SELECT ID FROM schuljahr WHERE NAME = '2002/03'"))
        self.assertEqual(1, len(sql("SELECT ID FROM schuljahr WHERE NAME = '%s'" % roles.SCHOOL_YEAR)))

    def test_classes_made_edited_semestered_typed_and_deleted(self):
        typ = schooldata.school_type()
        s = admin("Klasse")
        roles.select(s, "klassenForm", "schuljahr", roles.SCHOOL_YEAR)
        roles.select(s, "klassenForm", "abteilung", roles.DEPARTMENT)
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
        # "Ungerade Jahrgänge im Wintersemester" unticked: the even year group gets the winter semester
        act(s, "klassenForm", "addSemestriertToKlasses", **{"klassenForm:klassen_selection": ",".join(ids),
                                                            "semestriert_input": "wechselnd", "ungeradeWinterSemester_input": ""})
        table = roles.table_html(s.page, "klassenForm:klassen")
        self.assertRegex(table, r">3KL<(?:(?!</tr>).)*>Sommersemester<")
        self.assertRegex(table, r">4KLX<(?:(?!</tr>).)*>Wintersemester<")
        act(s, "klassenForm", "addDorrezaToKlasses", **{"klassenForm:klassen_selection": ids[0]})
        self.assertIn("Dorreza muss ausgewählt sein!", msg(s))
        # the school type of the chosen classes, one button per type
        button = re.search(r'id="klassenForm:(typen:\d+:typ)"[^>]*><span[^>]*>%s<' % schooldata.SCHOOL_TYPE, s.page)
        act(s, "klassenForm", button.group(1), **{"klassenForm:klassen_selection": ",".join(ids)})
        self.assertIn("Schultyp wurde erfolgreich hinzugefügt!", msg(s))
        self.assertRegex(roles.table_html(s.page, "klassenForm:klassen"),
                         r">3KL<.*>%s<.*>4KLX<.*>%s<" % ((schooldata.SCHOOL_TYPE,) * 2))
        self.assertEqual([[typ], [typ]], sql("SELECT idSchule FROM klasse WHERE NAME IN ('3KL', '4KLX')"))
        act(s, "klassenForm", "delSelKlasses", **{"klassenForm:klassen_selection": ",".join(ids)})
        self.assertEqual([], sql("SELECT ID FROM klasse WHERE NAME IN ('3KL', '4KLX')"))

    def test_students_of_a_class_added_by_name_given_new_passwords_and_removed(self):
        s = admin("Benutzer")
        roles.select(s, "usersForm", "schuljahr", roles.SCHOOL_YEAR)
        roles.select(s, "usersForm", "abteilung", roles.DEPARTMENT)
        roles.select(s, "usersForm", "klasse", roles.CLASSES[1])
        for name in ("Nina Neu23", "Otto Neu23"):
            act(s, "usersForm", "addSchuelerToKlasse", neuerSchueler=name)
        students = "SELECT u.ID, u.NAME FROM user u JOIN schuelerKlasse sk ON sk.idUser = u.ID JOIN klasse k ON " \
                   "k.ID = sk.idKlasse WHERE k.NAME = '%s' AND u.NACHNAME = 'Neu23' ORDER BY u.NAME" % roles.CLASSES[1]
        ids = [r[0] for r in sql(students)]
        self.assertEqual(["nina.neu23", "otto.neu23"], [r[1] for r in sql(students)])
        self.assertRegex(roles.table_html(s.page, "usersForm:users"), r">nina\.neu23<.*>otto\.neu23<")
        act(s, "usersForm", "updatePasswordSchueler", passwordSetzen="Neu-23")
        self.assertIn("Es wurde kein Benutzer ausgewählt!", msg(s))
        act(s, "usersForm", "updatePasswordSchueler", passwordSetzen="Neu-23", users_selection=",".join(ids))
        self.assertIn("Passwort wurde neu gesetzt!", msg(s))
        self.assertEqual([["$2a$"]] * 2, sql("SELECT LEFT(TEMPPASSWORT, 4) FROM user WHERE ID IN (%s)" % ",".join(ids)))
        temp = "SELECT TEMPPASSWORT FROM user WHERE ID IN (%s) ORDER BY ID" % ",".join(ids)
        before = sql(temp)
        act(s, "usersForm", "updatePasswordSchueler", passwordSetzen="", users_selection=",".join(ids))
        self.assertIn("Es wurde kein Passwort eingegeben!", msg(s))
        self.assertEqual(before, sql(temp))
        act(s, "usersForm", "delFromKlasse", users_selection=ids[1])
        self.assertEqual([["nina.neu23"]], [r[1:] for r in sql(students)])
        self.assertNotIn("otto.neu23", roles.table_html(s.page, "usersForm:users"))

    def test_teacher_removed_from_the_shown_class_keeps_his_other_class(self):
        """a teacher given a subject in both classes on "Benutzer" ("Zuteilung" last on the second class) is removed from
        the first class shown above the list ("Aus der Klasse entfernen"): only his first class's assignment goes"""
        s = admin("Benutzer")
        act(s, "usersForm", "neuLehrer")
        fields = dict(name="rlehrer31", vorname="Rita", nachname="Raus31", pwd="Temp-31")
        roles.select(s, "userForm", "schuljahrZuteilung", roles.SCHOOL_YEAR, **fields)
        roles.select(s, "userForm", "abteilungZuteilung", roles.DEPARTMENT, **fields)
        for klasse, (kuerzel, name) in zip(roles.CLASSES, roles.SUBJECTS):
            roles.select(s, "userForm", "klasseZuteilung", klasse, **fields)
            act(s, "userForm", "addKlasse", gegenstandZuteilung_input=roles.option(s, "userForm:gegenstandZuteilung", name),
                **fields)
        act(s, "userForm", "speichern", **fields)
        assigned = ("SELECT k.NAME FROM lehrerKlasse lk JOIN klasse k ON k.ID = lk.idKlasse JOIN user u ON u.ID = lk.idUser "
                    "WHERE u.NAME = 'rlehrer31' ORDER BY 1")
        self.assertEqual([[k] for k in roles.CLASSES], sql(assigned))
        roles.select(s, "usersForm", "schuljahr", roles.SCHOOL_YEAR)
        roles.select(s, "usersForm", "abteilung", roles.DEPARTMENT)
        roles.select(s, "usersForm", "klasse", roles.CLASSES[0])
        act(s, "usersForm", "search", searchMode_input="Lehrer")
        act(s, "usersForm", "delFromKlasse", users_selection=user_id("rlehrer31"))
        self.assertEqual([[roles.CLASSES[1]]], sql(assigned))

    def test_licence_key_refused_and_students_listed_per_department(self):
        s = admin("Lizenzverwaltung")
        act(s, "licenceForm", "setLicence", licenceKey="KEIN-GUELTIGER-SCHLUESSEL")
        self.assertIn("Lizenz ist nicht gültig:", msg(s))
        self.assertEqual([], sql("SELECT TEXT FROM globalconfig WHERE NAME = 'lizenz'"))
        act(s, "licenceForm", "licenseCheck")
        act(s, "licenceForm", "loadSchuelerLizenzen")
        self.assertIn("Eine Abteilung muss für die Suche ausgewählt sein!", msg(s))
        act(s, "licenceForm", "loadSchuelerLizenzen", abteilung_input="900001")
        self.assertIn(roles.STUDENT, roles.table_html(s.page, "licenceForm:schuelerList"))

    def test_classes_imported_from_untis_and_the_progress_switch(self):
        s = admin("Daten-Import UNTIS")
        rows = []
        for name, stufe in (("5UN", "13"), ("6UN", "14")):
            fields = [""] * 29
            fields[0], fields[13], fields[14], fields[28] = name, stufe, "AB", name + " Untis"
            rows.append(",".join(fields))
        roles.upload(s, "configForm", "importKlassen", "GPU003.TXT", ("\n".join(rows) + "\n").encode())
        self.assertIn("6UN Untis", roles.table_html(s.page, "impObjectsForm:impObjects"))
        act(s, "impObjectsForm", "saveToDatabase")
        self.assertEqual([["5UN", "13", roles.SCHOOL_YEAR], ["6UN", "14", roles.SCHOOL_YEAR]],
                         sql("SELECT k.NAME, k.SCHULSTUFE, s.NAME FROM klasse k JOIN schuljahr s ON s.ID = k.idSchuljahr "
                             "WHERE k.NAME LIKE '_UN' ORDER BY k.NAME"))
        s.menu("Daten-Import UNTIS")
        act(s, "importForm", "umschalten")
        self.assertIn('"Poll","widget_importForm_poll"', s.page)
        self.assertIn('id="importForm:prozent">0 %<', s.page)
        act(s, "importForm", "umschalten")
        self.assertNotIn('"Poll","widget_importForm_poll"', s.page)

    def test_departments_added_renamed_and_a_double_refused(self):
        s = admin("Schule")
        act(s, "schuleForm", "storeSchule", telefon="01 1313")
        self.assertEqual([["01 1313"]], sql("SELECT TELEFON FROM schule WHERE ID = 900001"))
        act(s, "abteilungForm", "addAbteilung", neueAbteilungName="Abteilung 13")
        act(s, "abteilungForm", "addAbteilung", neueAbteilungName="Abteilung 13")
        self.assertIn("Diese Abteilung ist schon vorhanden!", s.page)
        act(s, "abteilungForm", "storeAbteilung", abt_input=sql("SELECT ID FROM abteilung WHERE NAME = 'Abteilung 13'")[0][0],
            abtName="Abteilung 13", abtKurz="A13")
        self.assertEqual([["A13"]], sql("SELECT KURZBEZEICHNUNG FROM abteilung WHERE NAME = 'Abteilung 13'"))
        act(s, "abteilungForm", "delUnusedAbteilung")
        self.assertEqual([], sql("SELECT ID FROM abteilung WHERE NAME = 'Abteilung 13'"))

    def test_question_categories_added_given_to_the_school_and_removed(self):
        s = admin("Kategorien")
        for name in ("Kategorie13a", "Kategorie13b"):
            act(s, "kategorienForm", "addCat", neueKategorie=name)
        self.assertEqual(2, len(sql("SELECT ID FROM category WHERE NAME LIKE 'Kategorie13_'")))
        act(s, "kategorienForm", "categories:%s:addCat2Schule" % roles.row(s, "kategorienForm:categories", "Kategorie13a"))
        self.assertEqual([["Kategorie13a"]], sql("SELECT c.NAME FROM schule_category sc JOIN category c ON c.ID = sc.%s "
                                                 "WHERE c.NAME LIKE 'Kategorie13_'" % "categories_ID"))
        act(s, "kategorienForm", "categories:%s:addCat2Schule" % roles.row(s, "kategorienForm:categories", "Kategorie13a"))
        self.assertIn("Kategorie existiert schon in dieser Schule!", msg(s))
        act(s, "catZuordnungForm", "schulCategories:%s:delCatZuordnung" % roles.row(
            s, "catZuordnungForm:schulCategories", "Kategorie13a"), execute="@this")
        self.assertEqual([], sql("SELECT c.NAME FROM schule_category sc JOIN category c ON c.ID = sc.categories_ID "
                                 "WHERE c.NAME LIKE 'Kategorie13_'"))
        act(s, "kategorienForm", "categories:%s:delCat" % roles.row(s, "kategorienForm:categories", "Kategorie13b"))
        self.assertEqual([["Kategorie13a"]], sql("SELECT NAME FROM category WHERE NAME LIKE 'Kategorie13_'"))
        act(s, "kategorienForm", "categories:%s:delCat" % roles.row(s, "kategorienForm:categories", "Kategorie13a"))
        self.assertEqual([], sql("SELECT NAME FROM category WHERE NAME LIKE 'Kategorie13_'"))

    def test_student_photo_stored_and_a_wrong_file_type_refused(self):
        s = admin("Daten-Import UNTIS")
        name = "foto13-%s.jpg" % lettoclient.SCHEMA
        roles.upload(s, "configForm", "importSchuelerFotos", name, b"\xff\xd8\xff\xe0JFIF13")
        folder = sql("SELECT TEXT FROM globalconfig WHERE NAME = 'pathUserPhotos'")[0][0]
        with open(os.path.join(folder, name), "rb") as f:
            self.assertEqual(b"\xff\xd8\xff\xe0JFIF13", f.read())
        os.remove(os.path.join(folder, name))
        roles.upload(s, "configForm", "importSchuelerFotos", "foto13.png", b"PNG13")
        self.assertIn("Falscher Datentyp!", msg(s))

    def test_subject_name_edited_in_its_cell_and_a_used_subject_kept(self):
        s = admin("Gegenstände")
        i = roles.row(s, "gegenstandForm:gegenstaende", roles.SUBJECTS[0][1])
        roles.cell_edit(s, "gegenstandForm", "gegenstaende", i, 1, name=roles.SUBJECTS[0][1] + " X")
        self.assertEqual([[roles.SUBJECTS[0][1] + " X"]], sql("SELECT NAME FROM gegenstand WHERE KUERZEL = '%s'" % roles.SUBJECTS[0][0]))
        roles.cell_edit(s, "gegenstandForm", "gegenstaende", i, 1, name=roles.SUBJECTS[0][1])
        act(s, "gegenstandForm", "gegenstaende:%s:delGegenstand" % i)
        self.assertIn("dem Gegenstand sind noch Lehrer", msg(s))

    def test_subjects_and_departments_imported_from_csv_through_the_preview(self):
        s = admin("Daten-Import UNTIS")
        roles.upload(s, "configForm", "importGegenstand", "faecher.csv", b"IMA,Importmathematik\nIDE,Importdeutsch\n")
        self.assertIn("Importmathematik", roles.table_html(s.page, "impObjectsForm:impObjects"))
        act(s, "impObjectsForm", "saveToDatabase")
        self.assertEqual([["IDE", "Importdeutsch"], ["IMA", "Importmathematik"]],
                         sql("SELECT KUERZEL, NAME FROM gegenstand WHERE KUERZEL IN ('IMA', 'IDE') ORDER BY KUERZEL"))
        s.menu("Daten-Import UNTIS")
        roles.upload(s, "configForm", "importAbteilungen", "abt.csv", b"IA,Importabteilung\nIB,Importbau\n")
        act(s, "impObjectsForm", "saveToDatabase")
        self.assertEqual([["IA"], ["IB"]], sql("SELECT KURZBEZEICHNUNG FROM abteilung WHERE NAME LIKE 'Import%' ORDER BY 1"))
        act(s, "configForm", "reGegenstand")
        self.assertIn('id="configForm:active">Gegenstand<', s.page)
        act(admin("Schule"), "abteilungForm", "delUnusedAbteilung")
        self.assertEqual([], sql("SELECT ID FROM abteilung WHERE NAME LIKE 'Import%'"))

    def test_teachers_and_students_imported_without_untis(self):
        s = admin("Import ohne UNTIS")
        act(s, "importSimpleForm", "enableLehrerImport", selAbteilung_input="900001")
        roles.upload(s, "importSimpleForm", "importLehrerSimple", "lehrer.csv",
                     b"login,Nachname,Vorname,Gegenstaende\nilehrer13,Import,Ina,1AR RMA\nilehrerb13,Import,Ida,2AR RDE\n")
        self.assertIn("ilehrer13", roles.table_html(s.page, "impObjectsForm:impObjects"))
        act(s, "impObjectsForm", "saveToDatabase")
        self.assertEqual([["ilehrer13", "1"], ["ilehrerb13", "1"]],
                         sql("SELECT NAME, ISTEACHER FROM user WHERE NAME LIKE 'ilehrer%13' ORDER BY NAME"))
        s.menu("Import ohne UNTIS")
        act(s, "importSimpleForm", "enableSchuelerImport", selAbteilung_input="900001")
        roles.upload(s, "importSimpleForm", "importSchuelerList", "schueler.csv",
                     "Klasse,Schülerkennzahl,Familienname,Vorname\n7IM,130001,Import,Iris\n7IM,130002,Import,Ivo\n"
                     "8IM,130003,Import,Iris\n".encode())
        act(s, "impObjectsForm", "saveToDatabase")
        self.assertEqual([["iris.import"], ["iris.import1"], ["ivo.import"]], sql(
            "SELECT u.NAME FROM user u JOIN schuelerKlasse sk ON sk.idUser = u.ID WHERE u.NACHNAME = 'Import' ORDER BY 1"))

    def test_teacher_assigns_a_subject_with_a_foreign_teacher_and_removes_it(self):
        s = roles.teacher_session()
        s.menu("Klassenzuordnung")
        roles.select(s, "zuordnungForm", "schuljahrZuteilung", roles.SCHOOL_YEAR)
        roles.select(s, "zuordnungForm", "abteilungZuteilung", roles.DEPARTMENT)
        act(s, "zuordnungForm", "addFach2Lehrer")
        self.assertIn("Bitte wählen Sie eine Klasse aus!", msg(s))
        roles.select(s, "zuordnungForm", "klasseZuteilung", roles.CLASSES[1])
        act(s, "zuordnungForm", "addFach2Lehrer", gegenstandZuteilung_input=roles.option(
            s, "zuordnungForm:gegenstandZuteilung", " ".join(roles.SUBJECTS[0])))
        self.assertIn("Gegenstandszuteilung wurde hinzugefügt!", msg(s))
        lk = sql("SELECT lk.ID FROM lehrerKlasse lk JOIN klasse k ON k.ID = lk.idKlasse JOIN gegenstand g ON g.ID = "
                 "lk.idGegenstand WHERE k.NAME = '%s' AND g.KUERZEL = '%s'" % (roles.CLASSES[1], roles.SUBJECTS[0][0]))[0][0]
        i = re.search(r'>%s</td><td[^>]*>%s</td><td[^>]*><input id="zuordnungForm:lehrerKlassen:(\d+):bezeichnung"'
                      % (roles.CLASSES[1], roles.SUBJECTS[0][1]), s.page).group(1)
        field = "zuordnungForm:lehrerKlassen:%s:" % i
        act(s, "zuordnungForm", "lehrerKlassen:%s:addFremdLehrerToKatalog" % i, **{field + "inputFremdlehrer": "niemand13"})
        self.assertIn("Dieser Benutzer konnte nicht gefunden werden!", msg(s))
        act(s, "zuordnungForm", "lehrerKlassen:%s:addFremdLehrerToKatalog" % i, **{field + "inputFremdlehrer": roles.ADMIN})
        self.assertEqual([[roles.ADMIN]], sql("SELECT u.NAME FROM katalogfremdlehrer f JOIN user u ON u.ID = f.%s "
                                              "WHERE f.%s = %s" % ("idUser", "idLk", lk)))
        act(s, "zuordnungForm", "lehrerKlassen:%s:fremdLehrer:0:delFremdKatalog" % i)
        self.assertEqual([], sql("SELECT ID FROM katalogfremdlehrer WHERE %s = %s" % ("idLk", lk)))
        act(s, "zuordnungForm", "lehrerKlassen:%s:saveLehrerKlasse" % i, **{field + "bezeichnung": "Katalog 13"})
        self.assertEqual([["Katalog 13"]], sql("SELECT BEZEICHNUNG FROM lehrerKlasse WHERE ID = %s" % lk))
        act(s, "zuordnungForm", "lehrerKlassen:%s:delKlassenZuordnung" % i)
        self.assertEqual([], sql("SELECT ID FROM lehrerKlasse WHERE ID = %s" % lk))

    def test_teacher_login_names_from_csv_and_a_missing_column(self):
        roles._new_user(roles.admin_session(), "Lehrer", "ldlehrer13", "Lisa", "Ldap", "Temp-13")
        s = admin("Daten-Import UNTIS")
        roles.upload(s, "configForm", "importLehrerUserNames", "namen.csv", b"untis;mail\nldlehrer13;ld@schule.test\n")
        self.assertIn("Fehlende Spalte im CSV-File", msg(s))
        roles.upload(s, "configForm", "importLehrerUserNames", "namen.csv",
                     b"untis;ldap;mail\nldlehrer13;ad.ldlehrer;ld@schule.test\nniemand13;ad.niemand;n@schule.test\n")
        self.assertEqual([["ad.ldlehrer", "ld@schule.test"]],
                         sql("SELECT ACTIVEDIRECTORYNAME, EMAIL FROM user WHERE NAME = 'ldlehrer13'"))

    def test_teacher_entered_with_classes_and_subjects_then_a_class_removed(self):
        s = admin("Lehrer")
        act(s, "lehrerForm", "name", event="change", name="klehrer13")
        act(s, "lehrerForm", "saveLehrer", nachname="Klehrer", vorname="Karl", tempPassword="Temp-13", **{
            "lehrerForm:klassen:0:klasse_input": roles.CLASSES[0], "lehrerForm:klassen:0:gegenstaende_hinput": roles.SUBJECTS[1][0]})
        self.assertIn("Lehrer klehrer13 wurde erfogreich aktualisiert!", msg(s))
        act(s, "lehrerForm", "name", event="change", name="klehrer13")
        act(s, "lehrerForm", "saveLehrer", **{"lehrerForm:klassen:1:klasse_input": roles.CLASSES[1],
                                              "lehrerForm:klassen:1:gegenstaende_hinput": roles.SUBJECTS[0][0]})
        assigned = ("SELECT k.NAME, g.KUERZEL FROM user u JOIN lehrerKlasse lk ON lk.idUser = u.ID JOIN klasse k ON k.ID = "
                    "lk.idKlasse JOIN gegenstand g ON g.ID = lk.idGegenstand WHERE u.NAME = 'klehrer13' ORDER BY 1")
        self.assertEqual([[roles.CLASSES[0], roles.SUBJECTS[1][0]], [roles.CLASSES[1], roles.SUBJECTS[0][0]]], sql(assigned))
        act(s, "lehrerForm", "name", event="change", name="klehrer13")
        act(s, "lehrerForm", "saveLehrer", **{"lehrerForm:klassen:0:klasse_input": "", "lehrerForm:klassen:0:gegenstaende_hinput": ""})
        self.assertEqual([[roles.CLASSES[1], roles.SUBJECTS[0][0]]], sql(assigned))


class GradingSchemes(unittest.TestCase):
    """the program's own global default schema (the first set-up's), before the factory setting replaces it"""

    def choose(self, s, name):
        act(s, "bewertForm", "selSchema", execute="@this", event="valueChange",
            selSchema_input=roles.option(s, "bewertForm:selSchema", name))

    def default(self, s, on):
        act(s, "bewertForm", "defaultSchema", execute="@this", event="valueChange", defaultSchema_input="on" if on else "")

    def test_schema_fields_name_and_default_stored(self):
        s = admin("Beurteilung")
        self.choose(s, DEFAULT)
        self.default(s, False)
        self.assertIn("Das globale Default-Schema kann nicht deaktiviert werden.", msg(s))
        act(s, "bewertForm", "cloneSchema")
        s = admin("Beurteilung")
        self.choose(s, DEFAULT + "_Kopie")
        act(s, "bewertForm", "saveSchema", execute="bewertForm:saveSchema bewertForm:beschreibung bewertForm:minProzent",
            beschreibung="Schema 13", minProzent="13")
        stored = "SELECT NAME, BESCHREIBUNG, MINPROZENT, DEFAULTSCHEMA FROM beurteilungsconfig WHERE BESCHREIBUNG = 'Schema 13'"
        self.assertEqual([[DEFAULT + "_Kopie", "Schema 13", "13", "0"]], sql(stored))
        act(s, "bewertForm", "name", execute="@this", event="change", name="Schema13")
        self.default(s, True)
        self.assertEqual([["Schema13", "Schema 13", "13", "1"]], sql(stored))
        self.assertEqual([["0"]], sql("SELECT DEFAULTSCHEMA FROM beurteilungsconfig WHERE NAME = '%s'" % DEFAULT))
        self.choose(s, DEFAULT)
        groups = "SELECT COUNT(*) FROM beurtGruppe g JOIN beurteilungsconfig c ON c.ID = g.BEURTEILUNGSCONFIG_ID " \
                 "WHERE c.NAME = '%s' GROUP BY g.BEURTGRUPPENDEF_ID" % DEFAULT
        self.assertEqual([["1"]] * len(sql("SELECT ID FROM beurtGruppenDef")), sql(groups))
        self.default(s, True)
        self.choose(s, "Schema13")
        act(s, "bewertForm", "deleteSchema")
        self.assertEqual([], sql(stored))
        self.assertEqual([["1"]], sql("SELECT DEFAULTSCHEMA FROM beurteilungsconfig WHERE NAME = '%s'" % DEFAULT))

    def test_own_schema_stays_default_after_a_grade_band_edit(self):
        """the teacher's own copy, a grading type's grades shown, the copy renamed, ticked default, a band edited; then
        ticked off and on again and a new grade on that type and on another, which get one band each; then, chosen again,
        ticked default before "Noten" and a new grade or a band edit"""
        s = roles.teacher_session()
        s.get("main.jsf")
        s.menu("Beurteilung")
        self.choose(s, DEFAULT)
        act(s, "bewertForm", "cloneSchema")
        act(s, "bewertForm", "beurteilungsarten:0:selBeurteilungsart")
        act(s, "bewertForm", "name", execute="@this", event="change", name="Eigen29")
        self.default(s, True)
        roles.cell_edit(s, "bewertForm", "bewertungen", "0", 2, prozent="95")
        stored = "SELECT c.DEFAULTSCHEMA, b.PROZENT FROM beurteilungsconfig c JOIN beurteilungsart ba ON ba.idConfig = c.ID " \
                 "JOIN bewertungen b ON b.idBeurteilungsart = ba.ID WHERE c.NAME = 'Eigen29' AND b.PROZENT = 95"
        self.assertEqual([["1", "95"]], sql(stored))
        bands = "SELECT COUNT(*) FROM beurteilungsconfig c JOIN beurteilungsart ba ON ba.idConfig = c.ID JOIN bewertungen b " \
                "ON b.idBeurteilungsart = ba.ID WHERE c.NAME = 'Eigen29' AND ba.beurteilungsarten_ORDER < 2 GROUP BY ba.ID " \
                "ORDER BY ba.beurteilungsarten_ORDER"
        counts = [[str(int(n) + 1)] for n, in sql(bands)]
        self.default(s, False)
        self.default(s, True)
        act(s, "bewertForm", "insertBewertung")
        self.assertEqual([["1", "95"]], sql(stored))
        act(s, "bewertForm", "beurteilungsarten:1:selBeurteilungsart")
        act(s, "bewertForm", "insertBewertung")
        self.assertEqual(counts, sql(bands))
        self.assertEqual([["1", "95"]], sql(stored))
        self.default(s, False)
        self.choose(s, "Eigen29")
        self.default(s, True)
        act(s, "bewertForm", "beurteilungsarten:0:selBeurteilungsart")
        act(s, "bewertForm", "insertBewertung")
        counts[0] = [str(int(counts[0][0]) + 1)]
        self.assertEqual(counts, sql(bands))
        self.assertEqual([["1", "95"]], sql(stored))
        self.default(s, False)
        self.default(s, True)
        act(s, "bewertForm", "beurteilungsarten:0:selBeurteilungsart")
        roles.cell_edit(s, "bewertForm", "bewertungen", "1", 2, prozent="84")
        self.assertEqual([["1", "84"]], sql(stored.replace("95", "84")))
        act(s, "bewertForm", "deleteSchema")
        self.assertEqual([], sql(stored))


class SchoolDataImport(unittest.TestCase):
    """the school data wizard's UNTIS, Sokrates and photo imports and the CSV import with progress (bean import)"""
    JPEG = base64.b64decode("/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAABAAEBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/APNa/9k=")  # a 1x1 grey JPEG

    def untis(self, button, rows, width):
        """a file of UNTIS rows (column number -> value), uploaded on "Daten-Import UNTIS", the page it shows"""
        s = admin("Daten-Import UNTIS")
        lines = []
        for row in rows:
            fields = [""] * width
            for i, v in row.items():
                fields[i] = v
            lines.append(",".join(fields))
        roles.upload(s, "configForm", button, "GPU.TXT", ("\n".join(lines) + "\n").encode())
        return s

    def classes(self, *names):
        s = self.untis("importKlassen", [{0: n, 13: "13", 14: "AB", 28: n} for n in names], 29)
        act(s, "impObjectsForm", "saveToDatabase")

    def test_teachers_and_lessons_imported_from_untis(self):
        self.classes("3UL", "4UL")
        s = self.untis("importLehrer", [{0: "ULA", 1: "Untis", 3: "1313", 28: "Ulla", 32: "ula@schule.test"},
                                         {0: "ULB", 1: "Untisb", 28: "Udo"}], 33)
        self.assertIn(">ula@schule.test<", roles.table_html(s.page, "impObjectsForm:impObjects"))
        act(s, "impObjectsForm", "saveToDatabase")
        self.assertEqual([["ula", "Ulla", "Untis", "ula@schule.test", "1"], ["ulb", "Udo", "Untisb", "", "1"]],
                         sql("SELECT NAME, VORNAME, NACHNAME, EMAIL, ISTEACHER FROM user WHERE NAME LIKE 'ul_' AND "
                             "idSchule = 900001 ORDER BY NAME"))
        s = self.untis("importUnterricht", [{4: "3UL", 5: "ULA", 6: roles.SUBJECTS[0][0]},
                                             {4: "4UL", 5: "ULB", 6: roles.SUBJECTS[1][0]}, {4: "4UL", 5: "ULB", 6: "XYZ13"}], 7)
        self.assertIn("XYZ13 fehlt", roles.table_html(s.page, "impObjectsForm:errObjects"))
        act(s, "impObjectsForm", "saveToDatabase")
        self.assertEqual([["ula", "3UL", roles.SUBJECTS[0][0]], ["ulb", "4UL", roles.SUBJECTS[1][0]]],
                         sql("SELECT u.NAME, k.NAME, g.KUERZEL FROM lehrerKlasse lk JOIN user u ON u.ID = lk.idUser JOIN "
                             "klasse k ON k.ID = lk.idKlasse JOIN gegenstand g ON g.ID = lk.idGegenstand WHERE u.NAME LIKE "
                             "'ul_' ORDER BY 1"))

    def test_students_imported_from_sokrates_and_missing_columns(self):
        self.classes("3SO", "4SO")
        s = admin("Daten-Import UNTIS")
        roles.upload(s, "configForm", "importSchuelerSokrates", "sokrates.csv", (
            "Klasse;Schülerkennzahl;Familienname;Vorname;Email 1 (Grunddaten)\n3SO;131001;Sokrates;Sina;sina@schule.test\n"
            "4SO_WS;131002;Sokrates;Sven;\n9SO;131003;Sokrates;Susi;\n").encode())
        self.assertIn(">sven.sokrates<", roles.table_html(s.page, "impObjectsForm:impObjects"))
        self.assertIn(">9SO<", roles.table_html(s.page, "impObjectsForm:errObjects"))
        act(s, "impObjectsForm", "saveToDatabase")
        self.assertEqual([["sina.sokrates", "131001", "sina@schule.test", "3SO"], ["sven.sokrates", "131002", "", "4SO"]],
                         sql("SELECT u.NAME, u.SOKRATESID, u.EMAIL, k.NAME FROM user u JOIN schuelerKlasse sk ON sk.idUser "
                             "= u.ID JOIN klasse k ON k.ID = sk.idKlasse WHERE u.NACHNAME = 'Sokrates' ORDER BY 1"))
        s = admin("Daten-Import UNTIS")
        roles.upload(s, "configForm", "importSchuelerSokrates", "sokrates.csv", b"Klasse;Familienname;Vorname\n3SO;Ohne;Olga\n")
        self.assertIn("Fehlende Spalten", msg(s))

    def test_student_photos_from_a_zip_stored_small(self):
        s = admin("Daten-Import UNTIS")
        names = ["Foto13_%s_%s.JPG" % (lettoclient.SCHEMA, i) for i in "ab"]
        data = io.BytesIO()
        with zipfile.ZipFile(data, "w") as z:
            for name in names:
                z.writestr(name, self.JPEG)
        roles.upload(s, "configForm", "importSchuelerFotos", "fotos.zip", data.getvalue())
        folder = sql("SELECT TEXT FROM globalconfig WHERE NAME = 'pathUserPhotos'")[0][0]
        for name in names:
            path = os.path.join(folder, name.lower().replace("_", "."))
            with open(path, "rb") as f:
                jpeg = f.read()
            os.remove(path)
            i = jpeg.index(b"\xff\xc0")
            self.assertEqual((150, 150), struct.unpack(">HH", jpeg[i + 5:i + 9]))

    def test_lessons_and_students_imported_with_progress(self):
        s = admin("Daten-Import UNTIS")
        roles.upload(s, "importForm", "importUnterricht", "unterricht.csv",
                     b";;;;5PRAB;PRA;prm\n;;;;6PRAB;PRB;prd\n;;;;6PRAB;PRB;ORD\n;;;;1A;PRC;prm\n;;;\n")
        self.assertIn("Unterrichtsdaten wurden erfolgreich importiert!", s.page)
        self.assertRegex(s.page, r'id="importForm:prozent">[1-9]\d %<')
        self.assertEqual([["l-pra", "5PRAB", "PRM"], ["l-prb", "6PRAB", "PRD"]],
                         sql("SELECT u.NAME, k.NAME, g.KUERZEL FROM lehrerKlasse lk JOIN user u ON u.ID = lk.idUser JOIN "
                             "klasse k ON k.ID = lk.idKlasse JOIN gegenstand g ON g.ID = lk.idGegenstand WHERE u.NAME LIKE "
                             "'l-pr_' AND u.idSchule = 900001 ORDER BY 1"))
        self.assertEqual([[user_id("l-prb")]], sql("SELECT IDKV FROM klasse WHERE NAME = '6PRAB'"))
        roles.upload(s, "importForm", "importSchueler", "schueler.csv", (
            "Alias;E-Mail;Familienname;Geburtsdatum;Geschlecht;Katalognummer;Klasse;Vorname\n"
            "ps13a;pa@schule.test;Progress;20100304;W;3;5PRAB;Paula\nps13b;;Progress;20110506;M;2;6PRAB;Paul\n"
            "ps13c;;Progress;20110506;M;1;9XXAB;Peter\n").encode())
        self.assertIn("Schülerdaten wurden erfolgreich importiert!", s.page)
        self.assertEqual([["ps13a", "2010-03-04", "0", "5PRAB", "3"], ["ps13b", "2011-05-06", "1", "6PRAB", "2"]],
                         sql("SELECT u.NAME, u.BIRTHDATE, u.ISMANN, k.NAME, sk.KATNR FROM user u JOIN schuelerKlasse sk ON "
                             "sk.idUser = u.ID JOIN klasse k ON k.ID = sk.idKlasse WHERE u.NACHNAME = 'Progress' AND "
                             "u.idSchule = 900001 ORDER BY 1"))
        roles.upload(s, "importForm", "importSchueler", "schueler.csv", b"Alias;Familienname;Klasse;Vorname\nps13d;Progress;5PRAB;Pia\n")
        self.assertIn("Fehler beim Lesen oder Speichern der Daten", msg(s))
        self.assertEqual([], sql("SELECT ID FROM user WHERE NAME = 'ps13d'"))


class Plugins(unittest.TestCase):
    def test_plugin_jar_uploaded_loaded_and_deleted(self):
        s = root("Pluginverwaltung")
        act(s, "pluginForm", "changePluginPath", pluginpath="/tmp/letto-plugins-" + lettoclient.SCHEMA)
        act(s, "pluginForm", "createFolder")
        roles.upload(s, "pluginForm", "upload", "plugin13.jar", b"PK\x05\x06" + b"\x00" * 18)
        self.assertIn("plugin13.jar", s.page)
        act(s, "pluginForm", "save", pluginName="Plugin13", pluginClassPath="at.letto.plugin13.Plugin13")
        self.assertEqual([["Plugin13", "at.letto.plugin13.Plugin13"]], sql("SELECT NAME, CLASSPATH FROM loadedplugin"))
        act(s, "pluginForm", "plugins:0:del")
        self.assertEqual([], sql("SELECT NAME FROM loadedplugin"))
        act(s, "pluginForm", "files:%s:delFile" % roles.row(s, "pluginForm:files", "plugin13.jar"))
        self.assertIn("File wurde gelöscht", msg(s))
