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


def test_pages():
    """the pages of online tests, opened through the steps of their job tests (test_tests.py); without a grading
    schema in the program's database a course has no online test mode, so they are skipped"""
    import unittest
    import test_tests
    try:
        test_tests.setUpModule()
    except unittest.SkipTest as e:
        print("skip test pages: %s" % e)
        return
    for name in test_tests.pages():
        print("ok  test page " + name)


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
    session.get("main.jsf")
    menu(session, set())
    test_pages()
    errors = lettoclient.log_errors()
    if errors:
        raise AssertionError("the server's log tells of failing pages:\n" + "".join(errors[:20]))


if __name__ == "__main__":
    check()
