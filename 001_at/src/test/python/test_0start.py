"""First start with an empty database: the first admin is refused because the licence server gives no rest key."""
import unittest

import lettoclient


class FirstStart(unittest.TestCase):
    def test_config_page_refuses_admin_without_rest_key(self):
        s = lettoclient.Session()
        self.assertIn("Erstkonfiguration", s.get(""))
        answer = s.ajax("configForm", "setAdmin", loginName="admin", pwd="a", pwdWH="a", info="Schule")
        self.assertIn("Es konnte kein REST-KEY bezogen werden", answer)
        self.assertEqual([["0"]], lettoclient.sql("SELECT count(*) FROM user"))
