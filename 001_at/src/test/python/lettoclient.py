"""Starts the built war on Payara Micro against a schema of its own and speaks HTTP to its pages as a browser
does (JSF forms, PrimeFaces ajax requests). Used by the page check and the job tests."""
import atexit
import html
import http.cookiejar
import os
import re
import socket
import subprocess
import time
import urllib.parse
import urllib.request
from html.parser import HTMLParser

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), "..", "..", "..", ".."))
PORT = int(os.environ.get("LETTO_PORT", "8080"))
BASE = "http://localhost:%d/letto/" % PORT
SCHEMA = os.environ.get("LETTO_DB_NAME", "letto_pages")
LOG = os.path.join(ROOT, "target", "pagecheck-%s.log" % SCHEMA)
PAYARA = os.path.join(ROOT, "target", "payara-micro-5.2022.5.jar")
# the seeded global user (tries.md): BCrypt hash of the password "letto"
GLOBAL_USER, GLOBAL_PWD = "root", "letto"
GLOBAL_HASH = "$2a$10$IlsfmsJR4CSceHpkaJ2Bd.XprxTIjbNrIj0Txbr0oi0ssQhKJdQ4C"
SCHOOL = "Testschule"
SCHOOL2 = "Zweitschule"  # a second school on the server, for the users of each school
# what a page or an ajax answer shows when a bean, an EL expression or a Facelets file fails
ERROR = re.compile(r"<error>|javax\.el\.|javax\.faces\.FacesException|FaceletException|ServletException|"
                   r"PropertyNotFoundException|MethodNotFoundException|HTTP Status 5|Internal Server Error")


def sql(statement, database=None):
    """runs SQL as the database's root on this machine and returns the rows as lists of strings"""
    out = subprocess.run(["mysql", "-N", "-B", database or SCHEMA, "-e", statement], capture_output=True, text=True,
                         check=True).stdout
    return [line.split("\t") for line in out.splitlines()]


def start():
    """empties the schema, starts the program on it and waits for its login page"""
    sql("DROP DATABASE IF EXISTS %s; CREATE DATABASE %s CHARACTER SET utf8mb4; "
        "GRANT ALL ON %s.* TO 'letto'@'localhost'; GRANT ALL ON %s.* TO 'letto'@'127.0.0.1';"
        % ((SCHEMA,) * 4), database="mysql")
    if not os.path.exists(PAYARA):
        subprocess.run(["mvn", "-B", "-q", "dependency:copy", "-Dartifact=fish.payara.extras:payara-micro:5.2022.5",
                        "-DoutputDirectory=" + os.path.dirname(PAYARA)], cwd=ROOT, check=True)
    env = dict(os.environ, LETTO_DB_NAME=SCHEMA, use_http="1")
    log = open(LOG, "w")
    try:  # the stand-in of the CodeCheck plug-in's evaluation server, unless it already answers
        socket.create_connection(("127.0.0.1", 8204), 2).close()
    except OSError:
        atexit.register(subprocess.Popen(["bash", os.path.join(ROOT, "scripts", "sourcecode-standin.sh")],
                                         stdout=log, stderr=subprocess.STDOUT).terminate)
    server = subprocess.Popen(["java", "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-jar", PAYARA,
                               "--deploy", os.path.join(ROOT, "001_at", "target", "letto.war"), "--port", str(PORT),
                               "--nocluster"], cwd=os.path.dirname(PAYARA), env=env, stdout=log, stderr=subprocess.STDOUT)
    for _ in range(300):
        time.sleep(1)
        try:
            if urllib.request.urlopen(BASE + "letto/login.jsf", timeout=10).status == 200:
                return server
        except Exception:
            if server.poll() is not None:
                break
    server.kill()
    raise RuntimeError("the program did not start, see " + LOG)


def seed():
    """what the licence checks guard (tries.md): one global user and two schools with one department each"""
    sql("INSERT IGNORE INTO schule (ID, NAME) VALUES (900001, '%s'), (900002, '%s');"
        "INSERT IGNORE INTO abteilung (ID, KURZBEZEICHNUNG, NAME, idSchule) VALUES (900001, 'AB', 'Abteilung', 900001), "
        "(900002, 'ZS', 'Abteilung', 900002);"
        "INSERT IGNORE INTO user (ID, NAME, PASSWORT, PASSWORD, ISGLOBAL, DISABLED) VALUES (900001, '%s', '', '%s', 1, 0);"
        % (SCHOOL, SCHOOL2, GLOBAL_USER, GLOBAL_HASH))


def log_errors():
    """the lines of the server log that tell of a failing page (Facelets, EL, JSF)"""
    with open(LOG, errors="replace") as f:
        return [l for l in f if re.search(r"javax\.el\.|FaceletException|javax\.faces\.FacesException|"
                                          r"PropertyNotFoundException|MethodNotFoundException", l)]


class Forms(HTMLParser):
    """the forms of a page: id -> (action, {field: value}), and the tree nodes: label -> row key"""

    def __init__(self, text):
        super().__init__()
        self.forms, self.nodes, self.form, self.select, self.textarea = {}, {}, None, None, None
        self.rowkey, self.label = None, False
        self.feed(text)

    def handle_starttag(self, tag, attrs):
        a = dict(attrs)
        if tag == "form":
            self.form = a.get("id")
            self.forms[self.form] = (html.unescape(a.get("action", "")), {})
        elif tag == "li" and "data-rowkey" in a:
            self.rowkey = a["data-rowkey"]
        elif tag == "span" and "ui-treenode-label" in a.get("class", ""):
            self.label = True
        if self.form is None or "name" not in a and tag != "option":
            return
        fields = self.forms[self.form][1]
        if tag == "input" and a.get("type") not in ("submit", "button", "image", "file"):
            if a.get("type") not in ("checkbox", "radio") or "checked" in a:
                fields[a["name"]] = a.get("value", "on" if a.get("type") in ("checkbox", "radio") else "")
        elif tag == "select":
            self.select = a["name"]
        elif tag == "option" and self.select and ("selected" in a or self.select not in fields):
            fields[self.select] = a.get("value", "")
        elif tag == "textarea":
            self.textarea = a["name"]
            fields[a["name"]] = ""

    def handle_endtag(self, tag):
        if tag == "form":
            self.form = None
        elif tag == "select":
            self.select = None
        elif tag == "textarea":
            self.textarea = None
        elif tag == "span":
            self.label = False

    def handle_data(self, data):
        if self.textarea and self.form:
            self.forms[self.form][1][self.textarea] += data
        if self.label and self.rowkey is not None and data.strip():
            self.nodes.setdefault(data.strip(), self.rowkey)


class Session:
    """one browser: keeps the session cookie and the last page"""

    def __init__(self):
        self.opener = urllib.request.build_opener(urllib.request.HTTPCookieProcessor(http.cookiejar.CookieJar()))
        self.page, self.url = "", ""

    def open(self, url, data=None, headers=None):
        request = urllib.request.Request(urllib.parse.urljoin(BASE, url), data=data, headers=headers or {})
        try:
            with self.opener.open(request, timeout=120) as r:  # raw: the answer's bytes (a PDF)
                self.raw, self.url = r.read(), r.geturl()
                text = self.raw.decode("utf-8", "replace")
        except urllib.error.HTTPError as e:
            raise AssertionError("%s answers %d: %s" % (url, e.code, e.read().decode("utf-8", "replace")[:3000]))
        found = ERROR.search(text)
        if found:
            raise AssertionError("%s shows an error: %s" % (url, text[max(0, found.start() - 200):found.start() + 2000]))
        return text

    def get(self, path):
        self.page = self.open(path)
        return self.page

    def forms(self):
        return Forms(self.page)

    def submit(self, form, button, **fields):
        """a button without ajax: the form's fields as the page holds them, with the given ones changed"""
        action, values = self.forms().forms[form]
        values = dict(values, **{form + ":" + k: v for k, v in fields.items()})
        values[form + ":" + button] = ""
        self.page = self.open(action, urllib.parse.urlencode(values).encode())
        return self.page

    def ajax(self, form, source, execute="@form", event=None, **fields):
        """a PrimeFaces ajax request; a redirect in its answer is followed"""
        action, values = self.forms().forms[form]
        values = dict(values, **{k if ":" in k else form + ":" + k: v for k, v in fields.items()})
        source = form + ":" + source
        values.update({"javax.faces.partial.ajax": "true", "javax.faces.source": source,
                       "javax.faces.partial.execute": source if execute == "@this" else
                       (form if execute == "@form" else execute), "javax.faces.partial.render": "@all"})
        if event:
            values.update({"javax.faces.behavior.event": event, "javax.faces.partial.event": event})
        else:
            values[source] = source
        answer = self.open(action, urllib.parse.urlencode(values).encode(), {"Faces-Request": "partial/ajax"})
        redirect = re.search(r'<redirect url="([^"]+)"', answer)
        if redirect:
            self.get(html.unescape(redirect.group(1)))
        return answer

    def upload(self, form, source, filename, content, **fields):
        """a p:fileUpload of the form: the file as a multipart ajax request, with further request parameters"""
        action, values = self.forms().forms[form]
        source = form + ":" + source
        content = content if isinstance(content, bytes) else content.encode()
        values = dict(values, **fields, **{"javax.faces.partial.ajax": "true", "javax.faces.source": source,
                                 "javax.faces.partial.execute": source, "javax.faces.partial.render": "@all"})
        boundary = "----lettoclient"
        body = b"".join(b"--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n"
                        % (boundary.encode(), k.encode(), v.encode()) for k, v in values.items())
        body += b"--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n" \
                b"Content-Type: application/octet-stream\r\n\r\n%s\r\n--%s--\r\n" \
                % (boundary.encode(), source.encode(), filename.encode(), content, boundary.encode())
        return self.open(action, body, {"Faces-Request": "partial/ajax",
                                        "Content-Type": "multipart/form-data; boundary=" + boundary})

    def login(self, user=GLOBAL_USER, pwd=GLOBAL_PWD):
        """the login page as a browser uses it: the user name is entered (its change event), then the password"""
        self.get("letto/login.jsf")
        self.ajax("loginForm", "userName", "@this", "change", userName=user)
        return self.submit("loginForm", "login", userName=user, pwd=pwd)

    def menu(self, label):
        """selects an entry of the role menu of main.xhtml and shows the page again"""
        nodes = self.forms().nodes
        if label not in nodes:
            raise AssertionError("menu entry %s not in %s" % (label, list(nodes)))
        self.ajax("navigation_test", "nav", event="select", **{"navigation_test:nav_instantSelection": nodes[label],
                                                                "navigation_test:nav_selection": nodes[label]})
        return self.get("main.jsf")
