"""Jobs of the global administration that change what the other tests rely on (issue 13); run.py runs this module
after all other tests and the page check: the seeded global user becomes admin of the school, all students are
anonymised, the factory setting replaces every grading schema."""
import unittest

import lettoclient
import roles
import schooldata
from roles import act
from lettoclient import sql
from test_admin import admin

FACTORY = ('<?xml version="1.0" encoding="UTF-8"?><java class="java.beans.XMLDecoder">'
           '<object class="daten.database.BeurteilungsConfig"><void property="name"><string>Werksschema13</string></void>'
           '</object></java>')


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

    def test_grading_schemes_from_factory_settings_with_kinds_and_grades(self):
        """"Werkseinstellungen" replaces every schema, the first set-up's default with its groups among them"""
        schooldata.factory_setting("")
        s = admin("Beurteilung")
        act(s, "bewertForm", "resetToFactoryDefaultSchema")
        self.assertIn("Schema konnte nicht geladen werden!", roles.messages(s.page))
        schooldata.factory_setting(FACTORY)
        s = admin("Beurteilung")
        act(s, "bewertForm", "addGlobaleBeurt")
        act(s, "bewertForm", "insertBewertGruppenDef")
        self.assertEqual([["NEU"]], sql("SELECT ABK FROM beurteilungsartGlobal WHERE ABK = 'NEU'"))
        act(s, "bewertForm", "resetToFactoryDefaultSchema")
        self.assertEqual([["Werksschema13"]], sql("SELECT NAME FROM beurteilungsconfig"))
        self.assertEqual([], sql("SELECT ID FROM beurtGruppenDef"))
        s = admin("Beurteilung")
        roles.select(s, "bewertForm", "selSchema", "Werksschema13")
        act(s, "bewertForm", "insertBeurteilungsart")
        act(s, "bewertForm", "beurteilungsarten:0:selBeurteilungsart")
        act(s, "bewertForm", "insertBewertung")
        act(s, "bewertForm", "insertBewertung")
        self.assertEqual([["***"], ["***"]], sql("SELECT SYMBOL FROM bewertungen"))
        roles.cell_edit(s, "bewertForm", "bewertungen", "0", 0, symbol="1")
        self.assertEqual([["***"], ["1"]], sql("SELECT SYMBOL FROM bewertungen ORDER BY SYMBOL"))
        act(s, "bewertForm", "bewertungen:1:loeschen")
        self.assertEqual(1, len(sql("SELECT SYMBOL FROM bewertungen")))
        act(s, "bewertForm", "cloneSchema")
        self.assertEqual([["Werksschema13"], ["Werksschema13_Kopie"]], sql("SELECT NAME FROM beurteilungsconfig ORDER BY NAME"))
        self.assertIn("<beurteilungsconfig", s.submit("bewertForm", "exportXML").lower())
        s = admin("Beurteilung")
        roles.select(s, "bewertForm", "selSchema", "Werksschema13_Kopie")
        act(s, "bewertForm", "deleteSchema")
        self.assertEqual([["Werksschema13"]], sql("SELECT NAME FROM beurteilungsconfig"))
        self.assertEqual(1, len(sql("SELECT ID FROM bewertungen")))

    def test_root_becomes_admin_of_the_school_once(self):
        s = root("Schul-Konfigurationen")
        act(s, "schulenForm", "schulen:%s:saveRootAsAdmin" % roles.row(s, "schulenForm:schulen", lettoclient.SCHOOL))
        self.assertIn("loginForm", s.page)
        self.assertNotIn("navigation_test", s.page)
        self.assertEqual([["1", "900001"]], lettoclient.sql("SELECT ISADMIN, idSchule FROM user WHERE NAME = 'root'"))
        s = root("Schul-Konfigurationen")
        act(s, "schulenForm", "schulen:%s:saveRootAsAdmin" % roles.row(s, "schulenForm:schulen", lettoclient.SCHOOL))
        self.assertIn("Angemeldeter Benutzer ist bereits einer Schule zugeteilt!", roles.messages(s.page))
