"""School data that only the admin's screens make, once per run (cached like roles.py's sessions):
- grading_schema(): the default grading schema of the factory setting, for the tests that need its grading types (the
  others use the program's own schema "default"): the global user stores the configuration value "factorySetting" on
  "ADMIN Globale Konfiguration" and reloads the properties (factory_setting), the school admin's "Beurteilung" page
  makes the schema with "Werkseinstellungen" (bewert.resetToFactoryDefaultSchema), which replaces every schema;
- school_type(): a school type, made by the UNTIS class import ("Daten-Import UNTIS", "Schultypen anlegen")."""
import lettoclient
import roles
from roles import act

SCHEMA = "Standardschema"
SCHOOL_TYPE = "HTL"
_done = {}


def _grades(ref):
    """the grades 1-5 of a grading type: symbol, percent of the grade, lowest percent"""
    return "".join(
        '<void property="bewertungen"><void method="add"><object class="daten.database.Bewertungen">'
        '<void property="beurteilungsart"><object idref="%s"/></void><void property="symbol"><string>%s</string></void>'
        '<void property="prozent"><double>%s</double></void><void property="minProzent"><double>%s</double></void>'
        '</object></void></void>' % (ref, symbol, prozent, low)
        for symbol, prozent, low in (("1", 93.75, 87.5), ("2", 81.25, 75), ("3", 68.75, 62.5), ("4", 56.25, 50),
                                     ("5", 25, 0)))


def _kind(ref, name, abk, sub=""):
    return ('<void property="beurteilungsarten"><void method="add"><object class="daten.database.Beurteilungsart" id="%s">'
            '<void property="beurteilungsConfig"><object idref="schema"/></void>'
            '<void property="beurteilungsart"><object class="daten.database.BeurteilungsartGlobal">'
            '<void property="name"><string>%s</string></void><void property="abk"><string>%s</string></void>'
            '<void property="visible"><boolean>true</boolean></void></object></void>'
            '<void property="bezeichnung"><string>%s</string></void><void property="gewichtung"><double>1</double></void>'
            '<void property="prozVisible"><boolean>true</boolean></void><void property="zwischennoten"><boolean>true'
            '</boolean></void><void property="subBeurteilungen"><string>%s</string></void>%s</object></void></void>'
            % (ref, name, abk, name, sub, _grades(ref)))


FACTORY = ('<?xml version="1.0" encoding="UTF-8"?><java class="java.beans.XMLDecoder">'
           '<object class="daten.database.BeurteilungsConfig" id="schema">'
           '<void property="name"><string>%s</string></void><void property="defaultSchema"><boolean>true</boolean></void>'
           '<void property="calcNote"><boolean>true</boolean></void><void property="schowNotenSchueler"><boolean>true</boolean>'
           '</void>%s%s%s%s</object></java>'
           % (SCHEMA, _kind("test", "Test", "T"), _kind("hue", "Hausübung", "HÜ", "Heft,Referat"),
              _kind("allg", "Allgemeines", "A"), _kind("sa", "Schularbeit", "SA")))


def grading_schema():
    """the id of the default grading schema, made through the factory setting when there is none"""
    if "schema" not in _done:
        if not lettoclient.sql("SELECT ID FROM beurteilungsconfig WHERE NAME = '%s' AND DEFAULTSCHEMA = 1" % SCHEMA):
            factory_setting(FACTORY)
            s = roles.admin_session()
            s.get("main.jsf")
            s.menu("Beurteilung")
            act(s, "bewertForm", "resetToFactoryDefaultSchema")
            s.get("main.jsf")
        _done["schema"] = lettoclient.sql("SELECT ID FROM beurteilungsconfig WHERE NAME = '%s' AND DEFAULTSCHEMA = 1"
                                          % SCHEMA)[0][0]
    return _done["schema"]


def factory_setting(xml):
    """the global user stores the configuration value "factorySetting" and reloads the properties"""
    g = lettoclient.Session()
    g.login()
    g.menu("ADMIN Globale Konfiguration")
    if "factorySetting" not in roles.table_html(g.page, "globalForm:configs"):
        act(g, "globalForm", "insert", execute="globalForm:insert globalForm:insKey", insKey="factorySetting")
    i = roles.row(g, "globalForm:configs", "factorySetting")
    act(g, "globalForm", "configs:%s:save" % i, execute="globalForm:configs:%s:save globalForm:configs:%s:text"
        % (i, i), **{"globalForm:configs:%s:text" % i: xml})
    act(g, "globalForm", "reloadLettoProperties", execute="@this")


def school_type():
    """the id of the school type SCHOOL_TYPE, which the UNTIS import of a class 7ST of the school year makes"""
    if "type" not in _done:
        if not lettoclient.sql("SELECT ID FROM schultyp WHERE TYP = '%s'" % SCHOOL_TYPE):
            roles.teacher_session()
            s = roles.admin_session()
            s.get("main.jsf")
            s.menu("Daten-Import UNTIS")
            act(s, "configForm", "apply", useSchulTyp_input="on")
            fields = [""] * 29
            fields[0], fields[13], fields[21], fields[28] = "7ST", "15", SCHOOL_TYPE, "7ST Schultyp"
            roles.upload(s, "configForm", "importKlassen", "GPU003.TXT", (",".join(fields) + "\n").encode())
            act(s, "impObjectsForm", "saveToDatabase")
            s.get("main.jsf")
        _done["type"] = lettoclient.sql("SELECT ID FROM schultyp WHERE TYP = '%s'" % SCHOOL_TYPE)[0][0]
    return _done["type"]
