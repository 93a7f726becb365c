"""Logged-in sessions of the school roles, made only through the program's own screens (tries.md steps 3 and 4)
and cached for the run:
- admin_session(): the school admin "schuladmin" of the seeded school, whom the seeded global user gives the
  school on "Schul-Konfigurationen" (configGlobal.changeSchule, saveAdmin);
- teacher_session(): "lehrer", a school admin who is also a teacher, made on the admin's "Benutzer" screen, with the
  school year SCHOOL_YEAR, the classes CLASSES and the subjects SUBJECTS that the admin's "Schuljahr" and "Klasse"
  screens and the teacher's own "Klassenzuordnung" screen made and gave him (class i gets subject i);
- student_session(): the teacher's session switched to the role Schueler and to the student STUDENT of the first
  class (login.changeRole, login.changeUserRole); the student was made on the admin's "Benutzer" screen.
act() is an ajax request whose answer becomes the session's page, so that view-scoped beans keep their state."""
import datetime
import html
import re

import lettoclient

ADMIN, ADMIN_PWD = "schuladmin", "Admin-Pwd-1"
TEACHER, TEACHER_TEMP_PWD, TEACHER_PWD = "lehrer", "Lehrer-Temp-1", "Lehrer-Pwd-1"
STUDENT = "schueler"
_year = datetime.date.today().year if datetime.date.today().month >= 9 else datetime.date.today().year - 1
SCHOOL_YEAR = "%d/%02d" % (_year, (_year + 1) % 100)
SCHOOL_YEAR_FROM, SCHOOL_YEAR_TO = "%d-09-01" % _year, "%d-08-31" % (_year + 1)
DEPARTMENT = "Abteilung"  # the seeded school's department (lettoclient.seed)
CLASSES = ["1AR", "2AR"]
SUBJECTS = [("RMA", "Rollenmathematik"), ("RDE", "Rollendeutsch")]

_cache = {}


def act(session, form, source, execute="@form", event=None, **fields):
    """a PrimeFaces ajax request; the page it renders (with the view state) becomes the session's page, so the next
    request works on the same view. Returns the answer."""
    return _adopt(session, session.ajax(form, source, execute, event, **fields))


def upload(session, form, source, filename, content, **fields):
    """a p:fileUpload (lettoclient.Session.upload) whose answer becomes the session's page, as act() does"""
    return _adopt(session, session.upload(form, source, filename, content, **fields))


def _adopt(session, answer):
    root = re.search(r'<update id="javax.faces.ViewRoot"><!\[CDATA\[(.*?)\]\]></update>', answer, re.S)
    state = re.search(r'<update id="[^"]*javax.faces.ViewState[^"]*"><!\[CDATA\[(.*?)\]\]></update>', answer, re.S)
    if root and state:
        session.page = re.sub(r'(<form [^>]*>)', lambda m: m.group(1) + '<input type="hidden" name="javax.faces.ViewState" '
                              'value="%s" />' % html.escape(state.group(1)), root.group(1))
    return answer


def messages(page):
    """the texts of the page's messages (p:messages id msg)"""
    found = re.search(r'<div id="msg"[^>]*>(.*?)</div>\s*<form', page, re.S)
    return html.unescape(re.sub(r"<[^>]+>", " ", found.group(1))) if found else ""


def row(session, table, text):
    """the row index of the data table whose row shows the text"""
    rows = re.findall(r'<tr data-ri="(\d+)"[^>]*>(.*?)</tr>', table_html(session.page, table), re.S)
    for index, cells in rows:
        if re.search(r">\s*%s\s*<" % re.escape(text), cells):
            return index
    raise AssertionError("%s not in table %s" % (text, table))


def table_html(page, table):
    found = re.search(r'id="%s_data"(.*?)</tbody>' % re.escape(table), page, re.S)
    return found.group(1) if found else ""


def option(session, field, label):
    """the value of the option with the label in a select field"""
    found = re.search(r'<select id="%s_input".*?</select>' % re.escape(field), session.page, re.S)
    if not found:
        raise AssertionError("no select " + field)
    for value, text in re.findall(r'<option value="([^"]*)"[^>]*>([^<]*)</option>', found.group(0)):
        if html.unescape(text).strip() == label:
            return value
    raise AssertionError("%s not in %s" % (label, field))


def select(session, form, field, label, **fields):
    """chooses an entry of a p:selectOneMenu whose change is an ajax event"""
    value = option(session, form + ":" + field, label)
    return act(session, form, field, event="valueChange", **dict(fields, **{field + "_input": value}))


def exists(name):
    return bool(lettoclient.sql("SELECT ID FROM user WHERE NAME = '%s'" % name))


def login(name, pwd):
    session = lettoclient.Session()
    session.login(name, pwd)
    if "navigation_test" not in session.page:
        raise AssertionError("%s cannot log in: %s" % (name, messages(session.page) + session.page[-1500:]))
    return session


def admin_session():
    if "admin" not in _cache:
        give_admin(lettoclient.SCHOOL, ADMIN, ADMIN_PWD)
        _cache["admin"] = login(ADMIN, ADMIN_PWD)
    return _cache["admin"]


def give_admin(school, name, pwd):
    """the seeded global user gives the school its admin on "Schul-Konfigurationen" (changeSchule, saveAdmin)"""
    if not exists(name):
        root = lettoclient.Session()
        root.login()
        root.menu("Schul-Konfigurationen")
        act(root, "schulenForm", "schulen:%s:changeSchule" % row(root, "schulenForm:schulen", school))
        act(root, "schulForm", "saveAdmin", adminName=name, adminVorname="Schul", adminNachname="Admin", adminPwd=pwd)


def _school_data(admin):
    """the school year and the two classes, through the admin's "Schuljahr" and "Klasse" screens"""
    if not lettoclient.sql("SELECT ID FROM schuljahr WHERE NAME = '%s'" % SCHOOL_YEAR):
        admin.menu("Schuljahr")
        act(admin, "schuljahr_form", "neu")
        act(admin, "schuljahr_form", "speichern", name=SCHOOL_YEAR, von_input=SCHOOL_YEAR_FROM,
            bis_input=SCHOOL_YEAR_TO, semester_input="%d-02-01" % (_year + 1))
    admin.menu("Klasse")
    for name in CLASSES:
        if not lettoclient.sql("SELECT k.ID FROM klasse k JOIN schuljahr s ON s.ID = k.idSchuljahr "
                               "WHERE k.NAME = '%s' AND s.NAME = '%s'" % (name, SCHOOL_YEAR)):
            select(admin, "klassenForm", "schuljahr", SCHOOL_YEAR)
            select(admin, "klassenForm", "abteilung", DEPARTMENT)
            act(admin, "klassenForm", "neueKlasse")
            act(admin, "klasseForm", "storeKlasse", name=name, jahrgang=name[0], schulstufe=str(8 + int(name[0])))


def _new_user(admin, kind, name, vorname, nachname, pwd, is_admin=False, klasse=None, multiple_login=False):
    """a user made on the admin's "Benutzer" screen (users.neuanlage, speichern), a student with his class"""
    admin.menu("Benutzer")
    act(admin, "usersForm", "neuLehrer" if kind == "Lehrer" else "neuSchueler")
    fields = dict(name=name, vorname=vorname, nachname=nachname, pwd=pwd)
    if is_admin:
        fields["isAdmin_input"] = "on"
    if multiple_login:  # the tests use the teacher in several sessions at once
        fields["multipleLogin_input"] = "on"
    if klasse:
        select(admin, "userForm", "schuljahrZuteilung", SCHOOL_YEAR, **fields)
        select(admin, "userForm", "abteilungZuteilung", DEPARTMENT, **fields)
        select(admin, "userForm", "klasseZuteilung", klasse, **fields)
        act(admin, "userForm", "addKlasse", **fields)
    act(admin, "userForm", "speichern", **fields)


def teacher_session():
    if "teacher" not in _cache:
        admin = admin_session()
        _school_data(admin)
        if not exists(TEACHER):
            _new_user(admin, "Lehrer", TEACHER, "Lena", "Lehrerin", TEACHER_TEMP_PWD, is_admin=True, multiple_login=True)
            admin.menu("Benutzer")
            teacher = lettoclient.Session()
            teacher.login(TEACHER, TEACHER_TEMP_PWD)
            teacher.submit("pwdForm", "save", pwdOld=TEACHER_TEMP_PWD, pwd=TEACHER_PWD, pwdRepeat=TEACHER_PWD)
        teacher = login(TEACHER, TEACHER_PWD)
        teacher.menu("Klassenzuordnung")
        for (kuerzel, name), klasse in zip(SUBJECTS, CLASSES):
            if not lettoclient.sql("SELECT ID FROM gegenstand WHERE KUERZEL = '%s'" % kuerzel):
                act(teacher, "zuordnungForm", "neuerGegenstand")
                act(teacher, "gegenstandForm", "saveGegenstand", kuerzel=kuerzel, name=name)
            if not lettoclient.sql("SELECT lk.ID FROM lehrerKlasse lk JOIN user u ON u.ID = lk.idUser JOIN klasse k "
                                   "ON k.ID = lk.idKlasse JOIN gegenstand g ON g.ID = lk.idGegenstand WHERE u.NAME = '%s' "
                                   "AND k.NAME = '%s' AND g.KUERZEL = '%s'" % (TEACHER, klasse, kuerzel)):
                select(teacher, "zuordnungForm", "schuljahrZuteilung", SCHOOL_YEAR)
                select(teacher, "zuordnungForm", "abteilungZuteilung", DEPARTMENT)
                select(teacher, "zuordnungForm", "klasseZuteilung", klasse)
                act(teacher, "zuordnungForm", "addFach2Lehrer",
                    gegenstandZuteilung_input=option(teacher, "zuordnungForm:gegenstandZuteilung", kuerzel + " " + name))
        teacher.get("main.jsf")
        _cache["teacher"] = teacher
    return _cache["teacher"]


def student_session():
    """a session that acts as the student STUDENT of the first class through the teacher's role switch"""
    if "student" not in _cache:
        teacher_session()
        if not exists(STUDENT):
            _new_user(admin_session(), "Schueler", STUDENT, "Sam", "Schueler", "", klasse=CLASSES[0])
        _cache["student"] = act_as("Schueler", STUDENT)
    return _cache["student"]


def act_as(role, name):
    """a session of the teacher switched to the role and to its user name (login.changeRole, changeUserRole)"""
    session = login(TEACHER, TEACHER_PWD)
    session.submit("form_role", "changeRole", role_input=role)
    session.get("main.jsf")
    session.submit("form_role", "changeUserRole", curUser_input=option(session, "form_role:curUser", name))
    session.get("main.jsf")
    return session


def cell_edit(session, form, table, row, column, **fields):
    """saves a cell of an editable p:dataTable (editMode cell) with the given inputs, as the table's cellEdit request;
    its answer holds only the cell, so the session keeps its page"""
    table_id = form + ":" + table
    editors = re.findall(r'id="(%s:%s:[^"]+)" class="ui-cell-editor"' % (re.escape(table_id), row), session.page)
    return session.ajax(form, table, execute=table_id, event="cellEdit", **dict(
        {table_id + "_encodeFeature": "true", table_id + "_cellInfo": "%s,%d" % (row, column),
         editors[column]: editors[column]}, **{table_id + ":%s:%s" % (row, k): v for k, v in fields.items()}))
