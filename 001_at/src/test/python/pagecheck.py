"""The page check: opens every page and every menu entry of the seeded roles and fails on an HTTP error or on a
Facelets or EL error in the answer or in the server's log."""

import lettoclient
import roles

# pages that open without a login
PUBLIC = ["letto/login.jsf", "letto/loginCreatePwd.jsf", "letto/loginChangePwd.jsf", "loginToken.jsf", "loginLti.jsf",
          "register.jsf"]
# pages that a logged-in user opens by their address
PAGES = ["main.jsf", "load.jsf", "letto/index.jsf", "registrate.jsf", "config.jsf"]


def menu(session, opened, path=""):
    """every entry of the role menu, depth first"""
    for label in list(session.forms().nodes):
        if label not in opened:
            opened.add(label)
            session.menu(label)
            print("ok  menu " + path + label)
            if "navigation_test" not in session.page:
                session.get("main.jsf")


def question_bank():
    """the question bank's pages as the teacher (a school admin who teaches): the menu entries that redirect to
    them, the rights and free-hand dialogs, the plug-in configuration dialogs and the help sub-view"""
    import roles
    roles.teacher_session()
    session = roles.login(roles.TEACHER, roles.TEACHER_PWD)
    for label, page in (("Beispielsammlung", "makeLetto/main.jsf"), ("Beispiele editieren", "makeLetto/edit.jsf")):
        session.get("main.jsf")
        key = session.forms().nodes[label]
        session.ajax("navigation_test", "nav", event="select", **{"navigation_test:nav_instantSelection": key,
                                                                  "navigation_test:nav_selection": key})
        if page not in session.url:
            raise AssertionError("menu %s shows %s" % (label, session.url))
        print("ok  menu %s -> %s" % (label, page))
    for page in ["makeLetto/main.jsf", "makeLetto/dialoge/berechtigungen.jsf", "makeLetto/dialoge/freihandDialog.jsf",
                 "makeLetto/edit.jsf"]:
        session.get(page)
        print("ok  " + page)
    # the configuration dialog of a Plot and of a CodeCheck plug-in (confPlugin.xhtml, codecheck/confCode.xhtml) in
    # the teacher's latest question
    import test_questions
    latest = lettoclient.sql("SELECT q.ID, c.NAME FROM question q JOIN category c ON c.ID = q.idCategory JOIN user u "
                             "ON u.ID = q.IDUSER WHERE u.NAME = '%s' ORDER BY q.ID DESC LIMIT 1" % roles.TEACHER)
    if latest:
        test_questions.select_category(session, latest[0][1])
        test_questions.select_question(session, latest[0][0])
    roles.act(session, "pluginFormEdit", "pluginUpdate")
    for typ, form in (("Plot", "confPluginForm"), ("CodeCheck", "confCodeForm")):
        roles.act(session, "plugin_form", "addPlugin", pluginTyp_input=typ)
        row = len([k for k in session.forms().forms["plugin_form"][1] if k.endswith(":typ_input")]) - 1
        roles.act(session, "plugin_form", "pi:%d:config" % row)
        if form not in session.forms().forms:
            raise AssertionError("the configuration dialog of %s is missing" % typ)
        print("ok  plug-in dialog " + typ)
    session.get("makeLetto/main.jsf")
    session.ajax("toolbarForm", "helpView")
    if 'id="help:text"' not in session.page:
        raise AssertionError("the help sub-view is missing")
    print("ok  help")


def test_pages():
    """the pages of online tests, opened through the steps of their job tests (test_tests.py)"""
    import test_tests
    test_tests.setUpModule()
    for name in test_tests.pages():
        print("ok  test page " + name)


def check():
    start = len(lettoclient.log_errors())
    anonymous = lettoclient.Session()
    for page in PUBLIC:
        anonymous.get(page)
        print("ok  " + page)
    session = lettoclient.Session()
    session.login()
    for page in PAGES:
        session.get(page)
        print("ok  " + page)
    question_bank()
    grades()
    session.get("main.jsf")
    menu(session, set())
    for role, session in (("admin", roles.admin_session()), ("teacher", roles.teacher_session()),
                          ("student", roles.student_session())):
        session.get("main.jsf")
        menu(session, set(), role + ": ")
    test_pages()
    errors = lettoclient.log_errors()[start:]
    if errors:
        raise AssertionError("the server's log tells of failing pages:\n" + "".join(errors[:20]))


def grades():
    """the curriculum pages as the school admin, and the grade book with its views as the teacher (issue 16)"""
    import re
    import roles
    import test_grades
    admin = roles.admin_session()
    admin.get("main.jsf")
    key = admin.forms().nodes["Dorreza"]
    admin.ajax("navigation_test", "nav", event="select", **{"navigation_test:nav_instantSelection": key,
                                                            "navigation_test:nav_selection": key})
    for view in ["lehrplanDaten", "neu", "import", "lehrinhalte", "deskriptoren", "themen"]:
        admin.ajax("top", view)
        admin.get("dorreza/index.jsf")
        print("ok  dorreza/index.jsf " + view)
    admin.ajax("top", "import")
    admin.get("dorreza/index.jsf")
    admin.ajax("importForm", "abteilung", execute="importForm:abteilung", event="change", abteilung_input="900001")
    test_grades.upload(admin, "importForm", "csv", "Seitenpruefung.csv", "Seitenpruefung;SP;09J;100;Inhalt;;Lehrstoff;\n")
    admin.get("dorreza/index.jsf")
    if "importInfoForm" not in admin.page:
        raise AssertionError("the curriculum import shows no summary")
    print("ok  dorreza/index.jsf importInfo")
    admin.get("dorreza/lehrinhalte.jsf")
    print("ok  dorreza/lehrinhalte.jsf")
    admin.get("main.jsf")
    teacher = roles.teacher_session()
    teacher.get("main.jsf")
    teacher.menu(roles.SCHOOL_YEAR)
    if not lettoclient.sql("SELECT ID FROM beurteilungsconfig WHERE DEFAULTSCHEMA = 1"):
        print("--  grade book views not opened: no grading schema (the Beurteilung page makes it)")
        return
    roles.student_session()
    steps = [("schuljahr_form", "klassen:0:faecher:0:beurteilungen", "beurteilungTable"),
             ("beurteilungKopf", "neueKb", "klassenbeurteilung"), ("form_breadcrumbs", "back", "beurteilungTable"),
             ("beurteilungTable", "tab:0:indiv", "neueBeurteilung"), ("form_breadcrumbs", "back", "beurteilungTable"),
             ("beurteilungKopf", "kompetenzen", "beurteilungenAllUsers"),
             ("beurteilungenAllUsers", "schueler:0:user", "beurteilungenUser")]
    for form, button, shown in steps:
        teacher.ajax(form, button)
        teacher.get("main.jsf")
        if shown not in teacher.forms().forms:
            raise AssertionError("%s does not show %s" % (button, shown))
        print("ok  grade book " + shown)
    teacher.get("main.jsf")


if __name__ == "__main__":
    check()
