"""The teacher's course area: the role menu, course content, deep links, the course key and joining a course."""
import re
import unittest
import urllib.parse

import lettoclient
import roles


def rows(session, lk=""):
    """the names of the activities that the shown course or folder lists (on the class overview: the course lk:N)"""
    return re.findall(r'%sact_List:\d+:(?:select|link)"[^>]*>([^<]*)<' % (lk and lk + ":"), session.page)


def subject(session, index=0):
    """opens the teacher's subject of class CLASSES[index] in the role menu, in edit mode"""
    session.menu(roles.SUBJECTS[index][1])
    if "Bearbeiten einschalten" in session.page:
        roles.act(session, "form_folder", "editMode")
    return session


def download(session, form, source):
    """a link of the form without ajax whose answer is a file: its bytes and headers"""
    action, values = session.forms().forms[form]
    values[form + ":" + source] = form + ":" + source
    with session.opener.open(urllib.parse.urljoin(lettoclient.BASE, action), urllib.parse.urlencode(values).encode()) as r:
        return r.read(), r.headers


def activities(name):
    return lettoclient.sql("SELECT a.NAME, a.VISIBLE, t.DESCRIPTION FROM activity a JOIN activitytype t "
                           "ON t.ID = a.idActivityType WHERE a.NAME LIKE '%s%%' ORDER BY a.NAME" % name)


def course_key():
    """the course key of the teacher's subject of class CLASSES[1] (made by qr.loadKurs)"""
    return lettoclient.sql("SELECT KURSKENNUNG FROM lehrerKlasse lk JOIN gegenstand g ON g.ID = lk.idGegenstand "
                           "WHERE g.KUERZEL = '%s'" % roles.SUBJECTS[1][0])[0][0]


def join(key, mail, vorname, confirm=True):
    """a new visitor of register.jsf?kurskey= asks to join the course (doTeilnehmerTemp) and, if confirm is set, confirms
    with the key that the page gives him (doTeilnehmerRegister)"""
    guest = lettoclient.Session()
    guest.get("register.jsf?kurskey=" + key)
    roles.act(guest, "registerForm", "teilnehmerTemp", mailAdress=mail, vorname=vorname, nachname="Neu",
              pwd="Neu-Pwd-1", pwdRepeat="Neu-Pwd-1")
    if confirm:
        temp = re.search(r"registrationKey'\)\.value='([^']+)'", guest.page).group(1)
        roles.act(guest, "registerForm", "teilnehmerRegister", registrationKey=temp)
    return guest


def colleague():
    """the colleague t29lehrer with the course DEU in class CLASSES[0], made on the admin's "Lehrer" screen; it stands
    before the teacher's course in the class's list (by subject name), and the teacher's overview does not show it"""
    if not roles.exists("t29lehrer"):
        admin = roles.admin_session()
        admin.get("main.jsf")
        admin.menu("Lehrer")
        roles.act(admin, "lehrerForm", "name", event="change", name="t29lehrer")
        roles.act(admin, "lehrerForm", "saveLehrer", nachname="Zweit", vorname="Zora", tempPassword="Temp-29", **{
            "lehrerForm:klassen:0:klasse_input": roles.CLASSES[0], "lehrerForm:klassen:0:gegenstaende_hinput": "DEU"})


def overview(session):
    """opens the overview of class CLASSES[0], with the colleague's course in the class, and gives the teacher's course
    on it as lk:N"""
    colleague()
    session.menu(roles.CLASSES[0])
    return re.search(r'id="form_uebersicht:(lk:\d+):fach"[^>]*>%s<' % roles.SUBJECTS[0][1], session.page).group(1)


class Course(unittest.TestCase):
    def test_role_menu_shows_school_year_class_and_subject(self):
        s = roles.teacher_session()
        self.assertIn("schuljahr_form", s.menu(roles.SCHOOL_YEAR))
        self.assertIn(roles.SUBJECTS[0][1], s.page)
        self.assertIn("form_uebersicht", s.menu(roles.CLASSES[1]))
        self.assertIn(roles.SUBJECTS[1][1], s.page)
        self.assertIn("form_folder", s.menu(roles.SUBJECTS[1][1]))
        self.assertIn("form_showLinks", s.menu("Konfiguration"))

    def test_folder_link_document_rename_hide_reorder_move_and_delete(self):
        s = subject(roles.teacher_session())
        roles.act(s, "createFolder", "ok", name="KursOrdner")
        roles.act(s, "createLink", "ok", name="KursLink", link="example.org")
        s.upload("form_folder", "upload", "KursSkript.pdf", b"%PDF-1.4")
        s.get("main.jsf")
        self.assertEqual([["KursLink", "1", "InetLink"], ["KursOrdner", "1", "Folder"], ["KursSkript.pdf", "1", "Dokument"]],
                         activities("Kurs"))
        names = rows(s)
        link = names.index("KursLink")
        roles.act(s, "form_folder", "act_List:%d:rename" % link)
        roles.act(s, "renameForm", "ok", name="KursLink2")
        roles.act(s, "form_folder", "act_List:%d:visible" % link)
        self.assertEqual([["KursLink2", "0", "InetLink"]], activities("KursLink"))
        last, first = len(names) - 1, names.index("KursOrdner")
        roles.act(s, "form_folder", "act_List:%d:dropPos" % first, event="drop", **{
            "form_folder:act_List:%d:dropPos_dragId" % first: "form_folder:act_List:%d:drag" % last,
            "form_folder:act_List:%d:dropPos_dropId" % first: "form_folder:act_List:%d:changePos" % first})
        s.get("main.jsf")
        self.assertEqual(names[last], rows(s)[first + 1])
        document = rows(s).index("KursSkript.pdf")
        folder = rows(s).index("KursOrdner")
        roles.act(s, "form_folder", "act_List:%d:dropMove" % folder, event="drop", **{
            "form_folder:act_List:%d:dropMove_dragId" % folder: "form_folder:act_List:%d:drag" % document,
            "form_folder:act_List:%d:dropMove_dropId" % folder: "form_folder:act_List:%d:move" % folder})
        s.get("main.jsf")
        self.assertNotIn("KursSkript.pdf", rows(s))
        self.assertEqual([["KursOrdner"]], lettoclient.sql(
            "SELECT f.NAME FROM activity a JOIN activity f ON f.ID = a.idParentActivity WHERE a.NAME = 'KursSkript.pdf'"))
        answer = roles.act(s, "form_folder", "act_List:%d:delete" % rows(s).index("KursOrdner"))
        self.assertIn("Dieser Ordner enthält noch Daten", answer)
        roles.act(s, "form_folder", "act_List:%d:delete" % rows(s).index("KursLink2"))
        self.assertEqual([], activities("KursLink"))
        roles.act(s, "form_folder", "act_List:%d:lti" % rows(s).index("KursOrdner"))
        self.assertIn("linktext=KursOrdner", s.page)

    def test_deleted_content_leaves_the_list_at_once(self):
        s = subject(roles.teacher_session())
        roles.act(s, "createFolder", "ok", name="WegOrdner")
        roles.act(s, "createLink", "ok", name="WegLink", link="example.org")
        roles.act(s, "form_folder", "act_List:%d:select" % rows(s).index("WegOrdner"))
        roles.upload(s, "form_folder", "upload", "WegDok.txt", b"weg")
        roles.act(s, "form_folder", "act_List:%d:delete" % rows(s).index("WegDok.txt"))
        self.assertEqual([], rows(s))
        s.menu(roles.SUBJECTS[0][1])
        for name in ("WegOrdner", "WegLink"):
            roles.act(s, "form_folder", "act_List:%d:delete" % rows(s).index(name))
            self.assertNotIn(name, rows(s))
        self.assertEqual([], activities("Weg"))

    def test_an_uploaded_document_comes_back_byte_for_byte_from_the_course_page(self):
        s = subject(roles.teacher_session())
        files = {"DokSkript.pdf": (b"%PDF-1.4\n%\xe2\xe3\xcf\xd3\n1 0 obj <<>> endobj\n%%EOF\n", "application/pdf"),
                 "DokNotiz.txt": ("Übung 1\r\nzweite Zeile\n".encode(), "text/plain")}
        for name, (content, typ) in files.items():
            roles.upload(s, "form_folder", "upload", name, content)
        for name, (content, typ) in files.items():
            s.get("main.jsf")
            body, headers = download(s, "form_folder", "act_List:%d:select" % rows(s).index(name))
            self.assertEqual(content, body)
            self.assertIn(typ, headers["Content-Type"])
            self.assertIn('filename="%s"' % name, headers["Content-Disposition"])

    def test_upload_on_the_class_overview_lands_in_its_course_after_another_course_was_opened(self):
        """the class's list has a colleague's course first (by subject name), which the teacher's overview does not show"""
        s = subject(roles.teacher_session(), 1)
        lk = overview(s)
        roles.upload(s, "form_uebersicht", lk + ":upload", "UebSkript.txt", b"Skript")
        self.assertIn("UebSkript.txt", rows(s))
        self.assertEqual([[roles.CLASSES[0], roles.SUBJECTS[0][0]]], lettoclient.sql(
            "SELECT k.NAME, g.KUERZEL FROM activity a JOIN lehrerKlasse lk ON lk.ID = a.idLehrerKlasse JOIN klasse k ON "
            "k.ID = lk.idKlasse JOIN gegenstand g ON g.ID = lk.idGegenstand WHERE a.NAME = 'UebSkript.txt'"))

    def test_a_folder_made_on_the_class_overview_opens_from_it(self):
        s = subject(roles.teacher_session())
        lk = overview(s)
        roles.act(s, "form_uebersicht", lk + ":newFolder")
        roles.act(s, "createFolder", "ok", name="UebOrdner")
        roles.act(s, "form_uebersicht", re.search(r'id="form_uebersicht:(%s:act_List:\d+:select)"[^>]*>UebOrdner<' % lk,
                                                  s.page).group(1))
        self.assertIn("%s &gt; UebOrdner" % roles.CLASSES[0], s.get("main.jsf"))

    def test_a_link_made_on_the_class_overview_shows_at_once_last_in_its_course_and_opens(self):
        s = subject(roles.teacher_session())
        roles.act(s, "createFolder", "ok", name="LinkVorOrdner")
        lk = overview(s)
        roles.act(s, "form_uebersicht", lk + ":newLink")
        roles.act(s, "createLink", "ok", name="UebLink", link="example.org")
        names = rows(s, lk)
        self.assertEqual("UebLink", names[-1])
        self.assertEqual(["http://example.org"], re.findall(
            r'id="form_uebersicht:%s:act_List:\d+:link"[^>]*href="([^"]*)"[^>]*>UebLink<' % lk, s.page))
        course = ("FROM activity a JOIN lehrerKlasse lk ON lk.ID = a.idLehrerKlasse JOIN klasse k ON k.ID = lk.idKlasse "
                  "JOIN gegenstand g ON g.ID = lk.idGegenstand WHERE k.NAME = '%s' AND g.KUERZEL = '%s'"
                  % (roles.CLASSES[0], roles.SUBJECTS[0][0]))
        self.assertEqual([[n] for n in names], lettoclient.sql("SELECT a.NAME %s ORDER BY a.activities_ORDER" % course))
        self.assertEqual([[str(len(names))]], lettoclient.sql("SELECT COUNT(DISTINCT a.activities_ORDER) " + course))

    def test_dragging_on_the_class_overview_reorders_the_teachers_course_and_no_other(self):
        s = subject(roles.teacher_session())
        for name in ("ZugEins", "ZugZwei"):
            roles.act(s, "createFolder", "ok", name=name)
        colleague()
        b = roles.act_as("Lehrer", "t29lehrer")
        b.menu("DEU")
        for name in ("FremdEins", "FremdZwei"):
            roles.act(b, "createFolder", "ok", name=name)
        lk = overview(s)
        names = rows(s, lk)
        roles.act(s, "form_uebersicht", lk + ":act_List:1:dropPos", event="drop", **{
            "form_uebersicht:%s:act_List:1:dropPos_dragId" % lk: "form_uebersicht:%s:act_List:0:drag" % lk,
            "form_uebersicht:%s:act_List:1:dropPos_dropId" % lk: "form_uebersicht:%s:act_List:1:changePos" % lk})
        b.menu("DEU")
        self.assertEqual(["FremdEins", "FremdZwei"], rows(b))
        self.assertEqual(names[1:2] + names[:1] + names[2:], rows(s, lk))
        overview(s)
        self.assertEqual(names[1:2] + names[:1] + names[2:], rows(s, lk))

    def test_a_student_gets_no_editing_controls_and_cannot_create_content(self):
        roles.act(subject(roles.teacher_session()), "createLink", "ok", name="SchuelerSicht", link="example.org")
        s = roles.student_session()
        s.get("main.jsf")
        s.menu([n for n in s.forms().nodes if n.endswith(roles.CLASSES[0])][0])
        controls = r'id="form_(?:uebersicht|folder):[^"]*(?:editMode|newFolder|newLink|upload|qr)"'
        self.assertEqual([], re.findall(controls, s.page))
        roles.act(s, "form_uebersicht", re.search(r'id="form_uebersicht:(lk:\d+:fach)"[^>]*>%s<' % roles.SUBJECTS[0][1],
                                                  s.page).group(1))
        self.assertIn("SchuelerSicht", rows(s))
        self.assertEqual([], re.findall(controls, s.page))
        roles.act(s, "createFolder", "ok", name="SchuelerOrdner")
        roles.act(s, "createLink", "ok", name="SchuelerLink", link="example.org")
        roles.upload(s, "form_folder", "upload", "SchuelerDok.txt", b"von Schueler")
        self.assertEqual([], activities("SchuelerO") + activities("SchuelerL") + activities("SchuelerD"))

    def test_deep_link_to_a_class_shows_its_overview(self):
        s = roles.teacher_session()
        klasse = lettoclient.sql("SELECT ID FROM klasse WHERE NAME = '%s'" % roles.CLASSES[1])[0][0]
        s.get("load.jsf?klasseID=" + klasse)
        self.assertIn("form_uebersicht", s.get("main.jsf"))
        self.assertIn(roles.SUBJECTS[1][1], s.page)

    def test_course_key_lets_a_new_student_join_after_the_teachers_approval(self):
        s = subject(roles.teacher_session(), 1)
        roles.act(s, "form_folder", "qr")
        key = course_key()
        self.assertIn("register.jsf?kurskey=" + key, s.page)
        guest = lettoclient.Session()
        guest.get("register.jsf?kurskey=" + key)
        answer = roles.act(guest, "registerForm", "teilnehmerTemp", mailAdress="neu@schule.test", vorname="Nina",
                           nachname="Neu", pwd="a", pwdRepeat="b")
        self.assertIn("Die Passwörter stimmen nicht überein", answer)
        join(key, "neu@schule.test", "Nina")
        join(key, "nein@schule.test", "Nils")
        joined = "SELECT u.NAME, sk.KURSKENNUNG FROM schuelerKlasse sk JOIN user u ON u.ID = sk.idUser " \
                 "WHERE u.NAME IN ('neu@schule.test', 'nein@schule.test') ORDER BY u.NAME"
        self.assertEqual([["nein@schule.test", key], ["neu@schule.test", key]], lettoclient.sql(joined))
        roles.act(s, "form_qr", "loadTeilnehmer")
        roles.act(s, "form_qr", "teilnehmer:%s:commit" % roles.row(s, "form_qr:teilnehmer", "neu@schule.test Nina Neu"))
        roles.act(s, "form_qr", "teilnehmer:%s:reject" % roles.row(s, "form_qr:teilnehmer", "nein@schule.test Nils Neu"))
        self.assertEqual([["neu@schule.test", ""]], lettoclient.sql(joined))
        self.assertEqual([], lettoclient.sql("SELECT ID FROM user WHERE NAME = 'nein@schule.test'"))
        self.assertNotIn("schule.test", roles.table_html(s.page, "form_qr:teilnehmer"))

    def test_expired_registration_shows_the_page_to_start_again(self):
        roles.act(subject(roles.teacher_session(), 1), "form_folder", "qr")
        guest = join(course_key(), "spaet@schule.test", "Sepp", confirm=False)
        roles.act(guest, "registerForm", "teilnehmerRegister", registrationKey="abgelaufen")
        self.assertIn("Registrierung neu starten", guest.page)
        self.assertEqual([], lettoclient.sql("SELECT ID FROM user WHERE NAME = 'spaet@schule.test'"))

    def test_lti_parameters_of_a_course(self):
        s = roles.teacher_session()
        s.menu(roles.CLASSES[1])
        if "Bearbeiten einschalten" in s.page:
            roles.act(s, "form_uebersicht", "editMode")
        roles.act(s, "form_uebersicht", "ltiKurs")
        klasse = lettoclient.sql("SELECT ID FROM klasse WHERE NAME = '%s'" % roles.CLASSES[1])[0][0]
        self.assertIn("kursname=kurs:%s\nlinktext=%s<" % (klasse, roles.CLASSES[1]), s.page)

    def test_external_user_registers_for_a_topic_and_buying_it_is_unpaid(self):
        admin = roles.admin_session()
        admin.menu("Schuljahr")
        roles.act(admin, "schuljahr_form", "neu")
        roles.act(admin, "schuljahr_form", "speichern", name="Themen", von_input="2020-09-01", bis_input="2030-08-31",
                  semester_input="2021-02-01", immerGueltig_input="on")
        admin.menu("Klasse")
        roles.select(admin, "klassenForm", "schuljahr", "Themen")
        roles.act(admin, "klassenForm", "neueKlasse")
        roles.act(admin, "klasseForm", "storeKlasse", name="Physik", jahrgang="1", schulstufe="9")
        teacher = roles.teacher_session()
        teacher.menu("Klassenzuordnung")
        roles.select(teacher, "zuordnungForm", "schuljahrZuteilung", "Themen")
        roles.select(teacher, "zuordnungForm", "klasseZuteilung", "Physik")
        roles.act(teacher, "zuordnungForm", "addFach2Lehrer", gegenstandZuteilung_input=roles.option(
            teacher, "zuordnungForm:gegenstandZuteilung", " ".join(roles.SUBJECTS[0])))
        thema = lettoclient.sql("SELECT lk.ID FROM lehrerKlasse lk JOIN klasse k ON k.ID = lk.idKlasse "
                                "WHERE k.NAME = 'Physik'")[0][0]
        guest = lettoclient.Session()
        guest.get("")  # the welcome page first: a new visitor's log-in bean reloads the program's cached entities
        guest.get("register.jsf")
        table = re.search(r'id="(registerForm:bereiche:\d+:themen)"[^>]*>(?:(?!</table>).)*>Physik<', guest.page, re.S).group(1)
        roles.act(guest, "registerForm", table[len("registerForm:"):], execute="@this", event="rowSelect",
                  **{table + "_instantSelection": thema, table + "_selection": thema})
        roles.act(guest, "registerForm", "register", mailAdress="extern@schule.test", pwd="Ext-Pwd-1", pwdRepeat="Ext-Pwd-1")
        self.assertEqual([["1", thema]], lettoclient.sql(
            "SELECT u.ISEXTERN, s.idThema FROM subscription s JOIN user u ON u.ID = s.idUser WHERE u.NAME = 'extern@schule.test'"))
        # a topic's costs come from the course administration of automatic billing, which the licence keeps closed
        lettoclient.sql("UPDATE lehrerKlasse SET KOSTEN = '50.0-30,80.0-60' WHERE ID = %s" % thema)
        s = roles.act_as("Extern", "extern@schule.test")
        page = s.menu("Status der Fragesammlungen")
        self.assertIn(roles.SUBJECTS[0][1], page)
        self.assertIn(">80.0-60<", page)
        roles.act(s, "form_fragenAbos", "abos:0:kosten:1:prepareBuy", execute="@this")
        roles.act(s, "form_fragenAbos", "buy", execute="@this")
        self.assertIn("Lizenz konnte nicht angelegt werden!", s.page)
        self.assertEqual([["NULL"]], lettoclient.sql("SELECT LICENCE FROM user WHERE NAME = 'extern@schule.test'"))

    def test_teacher_stores_his_subscription_settings(self):
        roles.teacher_session()
        s = roles.login(roles.TEACHER, roles.TEACHER_PWD)
        s.menu("Themen-Abos")
        roles.act(s, "form_abos", "save", useAbosCategory_input="on")
        settings = "SELECT USEABOSCATEGORY, USEABOSUSERS FROM user WHERE NAME = '%s'" % roles.TEACHER
        self.assertEqual([["1", "0"]], lettoclient.sql(settings))
        roles.act(s, "form_abos", "save", useAbosCategory_input="")
        self.assertEqual([["0", "0"]], lettoclient.sql(settings))

    def test_deep_links_to_a_test_its_results_and_a_question(self):
        import test_tests
        question = test_tests.fixture()["questions"]["calc"]
        test = lettoclient.sql("SELECT ID FROM activity WHERE NAME = 'TT Übung'")[0][0]
        s = roles.login(roles.TEACHER, roles.TEACHER_PWD)
        s.get("load.jsf?activityID=" + test)
        self.assertIn("testStartForm", s.get("main.jsf"))
        s.get("load.jsf?showResultsFor=" + test)
        self.assertIn("ergTable", s.get("main.jsf"))
        s.get("load.jsf?questID=" + question)
        self.assertIn("makeLetto/edit.jsf", s.url)
        self.assertIn("TT Ohm", s.page)
