"""The page check: opens every page and every menu entry of the seeded roles and fails on an HTTP error or on a
Facelets or EL error in the answer or in the server's log."""
import lettoclient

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
    # the configuration dialog of a Plot and of a CodeCheck plug-in (confPlugin.xhtml, codecheck/confCode.xhtml)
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


def check():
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
    session.get("main.jsf")
    menu(session, set())
    errors = lettoclient.log_errors()
    if errors:
        raise AssertionError("the server's log tells of failing pages:\n" + "".join(errors[:20]))


if __name__ == "__main__":
    check()
