"""Jobs of the grade book, the students' grades and the curricula (issue 16), through the program's pages."""
import io
import re
import unittest
import urllib.parse
import uuid
import zipfile
from xml.sax.saxutils import escape

import lettoclient
from lettoclient import sql

try:
    import roles
except ImportError:
    roles = None


def messages(answer):
    """the texts of the messages in a page or an ajax answer"""
    return [m for m in re.findall(r'ui-messages-\w+-(?:summary|detail)">([^<]*)<', answer) if m]


def upload(s, form, component, filename, data):
    """a p:fileUpload (advanced, auto): the form's fields and the file as one multipart ajax request"""
    action, values = s.forms().forms[form]
    source = form + ":" + component
    values = dict(values, **{"javax.faces.partial.ajax": "true", "javax.faces.source": source,
                             "javax.faces.partial.execute": source, "javax.faces.partial.render": "@all"})
    boundary = uuid.uuid4().hex
    body = b"".join(('--%s\r\nContent-Disposition: form-data; name="%s"\r\n\r\n%s\r\n' % (boundary, k, v)).encode()
                    for k, v in values.items())
    body += ('--%s\r\nContent-Disposition: form-data; name="%s"; filename="%s"\r\n'
             'Content-Type: application/octet-stream\r\n\r\n' % (boundary, source, filename)).encode()
    body += (data if isinstance(data, bytes) else data.encode()) + ("\r\n--%s--\r\n" % boundary).encode()
    return s.open(action, body, {"Faces-Request": "partial/ajax",
                                 "Content-Type": "multipart/form-data; boundary=" + boundary})


def select_node(s, form, tree, label):
    key = s.forms().nodes[label]
    return s.ajax(form, tree, event="select", **{form + ":" + tree + "_instantSelection": key,
                                                 form + ":" + tree + "_selection": key})


def drop(s, form, droppable, drag_id, drop_id):
    """drags the element drag_id onto the target of the p:droppable form:droppable"""
    d = form + ":" + droppable
    return s.ajax(form, droppable, execute=d, event="drop", **{d + "_dragId": drag_id, d + "_dropId": drop_id})


def ids(s, pattern):
    return re.findall(r'id="(%s)"' % pattern, s.page)


def xlsx(sheets):
    """a small Excel workbook made for the try: {sheet name: rows of strings}, inline strings"""
    out = io.BytesIO()
    z = zipfile.ZipFile(out, "w")
    names = list(sheets)
    ns = 'xmlns="http://schemas.openxmlformats.org/%s"'
    rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/"
    z.writestr("[Content_Types].xml", '<Types %s><Default Extension="rels" ContentType="application/vnd.openxmlformats-'
               'package.relationships+xml"/><Default Extension="xml" ContentType="application/xml"/><Override '
               'PartName="/xl/workbook.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.'
               'sheet.main+xml"/>%s</Types>' % (ns % "package/2006/content-types", "".join(
                   '<Override PartName="/xl/worksheets/sheet%d.xml" ContentType="application/vnd.openxmlformats-'
                   'officedocument.spreadsheetml.worksheet+xml"/>' % (i + 1) for i in range(len(names)))))
    z.writestr("_rels/.rels", '<Relationships %s><Relationship Id="rId1" Type="%sofficeDocument" '
               'Target="xl/workbook.xml"/></Relationships>' % (ns % "package/2006/relationships", rel))
    z.writestr("xl/workbook.xml", '<workbook %s xmlns:r="%s"><sheets>%s</sheets></workbook>' % (
        ns % "spreadsheetml/2006/main", rel[:-1], "".join('<sheet name="%s" sheetId="%d" r:id="rId%d"/>'
                                                        % (escape(n), i + 1, i + 1) for i, n in enumerate(names))))
    z.writestr("xl/_rels/workbook.xml.rels", '<Relationships %s>%s</Relationships>' % (
        ns % "package/2006/relationships", "".join('<Relationship Id="rId%d" Type="%sworksheet" Target="worksheets/'
                                                   'sheet%d.xml"/>' % (i + 1, rel, i + 1) for i in range(len(names)))))
    for i, n in enumerate(names):
        rows = "".join('<row r="%d">%s</row>' % (r + 1, "".join(
            '<c r="%s%d" t="inlineStr"><is><t>%s</t></is></c>' % (chr(65 + c), r + 1, escape(v))
            for c, v in enumerate(row))) for r, row in enumerate(sheets[n]))
        z.writestr("xl/worksheets/sheet%d.xml" % (i + 1), '<worksheet %s><sheetData>%s</sheetData></worksheet>'
                   % (ns % "spreadsheetml/2006/main", rows))
    z.close()
    return out.getvalue()


@unittest.skipUnless(roles, "needs the roles of roles.py")
class Curricula(unittest.TestCase):
    """job 9: curricula (dorreza) as the school admin"""

    def dorreza(self):
        s = roles.admin_session()
        s.get("main.jsf")
        key = s.forms().nodes["Dorreza"]
        s.ajax("navigation_test", "nav", event="select", **{"navigation_test:nav_instantSelection": key,
                                                            "navigation_test:nav_selection": key})
        self.assertTrue(s.url.endswith("dorreza/index.jsf"), s.url)
        return s

    def show(self, s, button):
        s.ajax("top", button)
        return s.get("dorreza/index.jsf")

    def import_csv(self, s, name, lines):
        """imports a curriculum file of the department and stores it"""
        self.show(s, "import")
        s.ajax("importForm", "abteilung", execute="importForm:abteilung", event="change", abteilung_input="900001")
        upload(s, "importForm", "csv", name + ".csv", "".join(l + "\n" for l in lines))
        s.get("dorreza/index.jsf")
        self.assertIn("importInfoForm", s.forms().forms)
        s.ajax("importInfoForm", "save")
        s.get("dorreza/index.jsf")
        return sql("SELECT ID FROM dorreza WHERE BEZEICHNUNG = '%s'" % name)[0][0]

    def contents(self, lp):
        return sql("SELECT l.LEHRINHALT, IFNULL(k.KOMPETENZ, '') FROM lehrinhalt l LEFT JOIN lehrinhalt_kompetenz lk "
                   "ON lk.lehrinhalte_ID = l.ID LEFT JOIN kompetenz k ON k.ID = lk.kompetenzen_ID "
                   "WHERE l.idDorreza = %s ORDER BY l.ID, k.ID" % lp)

    def open_subject(self, s, name, lines):
        """imports a curriculum for the subject T16M and shows the subject's contents"""
        lp = self.import_csv(s, name, lines)
        s.ajax("top", "lehrplan", execute="top:lehrplan", event="change", lehrplan_input=lp)
        s.get("dorreza/index.jsf")
        select_node(s, "treeForm", "tree", "T16M T16M")
        s.get("dorreza/index.jsf")
        return lp

    def test_9_curricula(self):
        s = self.dorreza()
        lp = self.open_subject(s, "T16-Plan", [
            "T16-Plan;T16M;09WS;100; - Gleichungen loesen;;Algebra;Lineare Gleichungen",
            "T16-Plan;T16M;09WS;100; - Terme;;Algebra;Klammern aufloesen",
            "T16-Plan;T16M;1xWS;100;unlesbare Schulstufe;;Lehrstoff;"])
        self.assertEqual([r[0] for r in self.contents(lp)], ["Lineare Gleichungen", "Klammern aufloesen"])
        # a goal with a content of its own; the goal is deleted only after its content
        s.ajax("li_form", "jahrg:0:neuesLehrziel")
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "saveLehrziel", neuerDeskriptor="T16 Ziel", neuerDeskriptorSem="1")
        s.get("dorreza/index.jsf")
        s.ajax("li_form", ids(s, r"li_form:jahrg:0:deskriptoren:\d+:neuerLehrinhalt")[-1].split(":", 1)[1])
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "saveLehrinhalt", neuerLehrinhalt="T16 Inhalt", neuerLehrinhaltSem="1")
        self.assertEqual(self.contents(lp)[2], ["T16 Inhalt", ""])
        s.get("dorreza/index.jsf")
        delete_goal = ids(s, r"li_form:jahrg:0:deskriptoren:\d+:delDeskriptor")[-1].split(":", 1)[1]
        self.assertIn("kann nicht gelöscht werden", " ".join(messages(s.ajax("li_form", delete_goal))))
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "jahrg:0:lehrinhalte:2:lz:0:delLehrinhalt")
        s.get("dorreza/index.jsf")
        s.ajax("li_form", delete_goal)
        self.assertEqual(sql("SELECT COUNT(*) FROM deskriptor WHERE DESKRIPTOR LIKE 'T16 Ziel'"), [["0"]])
        self.assertEqual(len(self.contents(lp)), 2)
        # export of the curriculum
        s.get("dorreza/index.jsf")
        self.assertIn("T16-Plan;T16M;09WS;100; - Gleichungen loesen;;Algebra;Lineare Gleichungen",
                      s.submit("top", "export"))
        # a curriculum from an Excel sheet (one sheet per subject)
        s.get("dorreza/index.jsf")
        self.show(s, "import")
        upload(s, "importForm", "excel", "T16-Excel.xlsx", xlsx({"BPG_T16M": [
            ["Sem", "Bildungs- und Lehraufgabe", "Lehrstoff", "Themen"], ["11WS", "Funktionen", "Lineare Funktionen", ""],
            ["11SS", "Funktionen", "Exponentialfunktionen", ""], ["x", "ohne Semester", "wird übergangen", ""]]}))
        excel = sql("SELECT ID FROM dorreza WHERE BEZEICHNUNG = 'T16-Excel'")[0][0]
        self.assertEqual([r[0] for r in self.contents(excel)], ["Lineare Funktionen", "Exponentialfunktionen"])
        # a new curriculum by hand
        s.get("dorreza/index.jsf")
        self.show(s, "neu")
        s.ajax("lpForm", "save", bezeichnung="T16-Hand", startJahrgang="9")
        self.assertEqual(sql("SELECT STARTJAHRGANG FROM dorreza WHERE BEZEICHNUNG = 'T16-Hand'"), [["9"]])

    def test_9_topics(self):
        """topics belong to the department and a school type; school types come from the UNTIS class import"""
        if not sql("SELECT ID FROM schultyp"):
            self.skipTest("no school type: only the UNTIS class import makes school types")
        s = self.dorreza()
        old = self.open_subject(s, "T16-Alt", ["T16-Alt;T16M;09WS;100; - Gleichungen loesen;;Algebra;Lineare Gleichungen",
                                               "T16-Alt;T16M;09WS;100; - Terme;;Algebra;Klammern aufloesen"])
        self.show(s, "lehrplanDaten")
        s.ajax("dorrezaForm", "typen:0:typ")
        s.get("dorreza/index.jsf")
        s.ajax("dorrezaForm", "save")
        s.get("dorreza/index.jsf")
        select_node(s, "treeForm", "tree", "T16M T16M")
        s.get("dorreza/index.jsf")
        # a topic, and the same name again on the other content: the existing topic is offered and reused
        for nr in (0, 1):
            s.ajax("li_form", "jahrg:0:lehrinhalte:%d:addThema" % nr)
            s.get("dorreza/index.jsf")
            answer = s.ajax("addThemaForm", "insert", thema="T16 Umformen")
        self.assertIn("openDialog('addThemaExist')", answer)
        s.get("dorreza/index.jsf")
        s.ajax("addThemaExistForm", "use")
        self.assertEqual(self.contents(old), [["Lineare Gleichungen", "T16 Umformen"],
                                              ["Klammern aufloesen", "T16 Umformen"]])
        self.assertEqual(sql("SELECT COUNT(*) FROM kompetenz WHERE KOMPETENZ = 'T16 Umformen'"), [["1"]])
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "jahrg:0:lehrinhalte:1:th:0:delThema")
        self.assertEqual(self.contents(old)[1], ["Klammern aufloesen", ""])
        s.get("dorreza/index.jsf")
        s.ajax("li_form", "jahrg:0:lehrinhalte:1:addThema")
        s.get("dorreza/index.jsf")
        s.ajax("addThemaForm", "insert", thema="T16 Klammern")
        s.get("dorreza/index.jsf")
        self.assertIn("Lineare Gleichungen<,>T16 Umformen<--->null<--->null<,>T16M", s.submit("top", "exportThemen"))
        # the competences of the old curriculum carried over to a new one: by equal contents, and by dragging
        s.get("dorreza/index.jsf")
        new = self.open_subject(s, "T16-Neu", ["T16-Neu;T16M;09WS;100; - Gleichungen loesen;;Algebra;Lineare Gleichungen",
                                               "T16-Neu;T16M;09WS;100; - Terme;;Algebra;Klammerrechnung"])
        self.show(s, "themen")
        s.ajax("zuordTop", "load", alt_input=old)
        s.get("dorreza/index.jsf")
        s.ajax("zuordTop", "auto")
        self.assertEqual(self.contents(new), [["Lineare Gleichungen", "T16 Umformen"], ["Klammerrechnung", ""]])
        s.get("dorreza/index.jsf")
        self.assertEqual(ids(s, "themenform:[^\"]*:komp"), ["themenform:geg:0:jahr:0:kompetenzen:0:komp"])
        drop(s, "themenform1", "jahrg:0:li:1:drop", "themenform:geg:0:jahr:0:kompetenzen:0:komp",
             "themenform1:jahrg:0:li:1:dropKompetenz")
        self.assertEqual(self.contents(new)[1], ["Klammerrechnung", "T16 Klammern"])


@unittest.skipUnless(roles, "needs the roles of roles.py")
class ClassesAndCurricula(unittest.TestCase):
    """job 10: a curriculum and semestering for the two classes of roles.py, the subjects that lack contents"""

    def test_10_classes(self):
        roles.teacher_session()
        s = roles.admin_session()
        s.get("main.jsf")
        key = s.forms().nodes["Dorreza"]
        s.ajax("navigation_test", "nav", event="select", **{"navigation_test:nav_instantSelection": key,
                                                            "navigation_test:nav_selection": key})
        lp = Curricula().import_csv(s, "T16-Klassen", ["T16-Klassen;%s;09J;100; - Rechnen;;Zahlen;Grundrechnungsarten"
                                                       % roles.SUBJECTS[0][0]])
        s.get("main.jsf")
        s.menu("Klasse")
        roles.select(s, "klassenForm", "schuljahr", roles.SCHOOL_YEAR)
        classes = {"klassen_selection": ",".join(sql("SELECT k.ID FROM klasse k JOIN schuljahr s ON s.ID = k.idSchuljahr "
                                                     "WHERE k.NAME = '%s' AND s.NAME = '%s'" % (k, roles.SCHOOL_YEAR))[0][0]
                                                 for k in roles.CLASSES)}
        roles.act(s, "klassenForm", "addDorrezaToKlasses", **classes)
        self.assertIn("Dorreza muss ausgewählt sein!", roles.messages(s.page))
        roles.act(s, "klassenForm", "addDorrezaToKlasses", **dict(classes, dorreza_input=lp))
        roles.act(s, "klassenForm", "addSemestriertToKlasses", **dict(classes, semestriert_input="Wintersemester"))
        self.assertEqual(sql("SELECT NAME, idDorreza, SEMESTER FROM klasse WHERE idDorreza = %s ORDER BY NAME" % lp),
                         [[k, lp, "1"] for k in roles.CLASSES])
        # the curriculum's contents, and the subject of the second class that has none in its school level
        roles.act(s, "klassenForm", "dorrezaBearbeiten", dorreza_input=lp)
        roles.act(s, "lehrinhalteForm", "check")
        page = re.sub(r"\s+", " ", re.sub(r"<[^>]+>", " ", s.page.split('id="lehrinhalteForm"')[1]))
        self.assertIn("Grundrechnungsarten", page)
        self.assertIn("%s (%s) [10]" % (roles.SUBJECTS[1][1], roles.SUBJECTS[1][0]), page)
