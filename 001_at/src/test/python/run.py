"""Starts the built war against its own schema, runs the first-start tests (test_0*.py) on the empty database (the
last of them seeds), seeds what the licence checks guard (tries.md) if not done yet, runs the other job tests
(test_*.py) through the program's pages and then the page check, last the jobs that change what the others rely on
(final_admin.py); stops the program at the end."""
import os
import sys
import unittest

import lettoclient
import pagecheck

if __name__ == "__main__":
    server = lettoclient.start()
    try:
        here = os.path.dirname(os.path.abspath(__file__))
        runner = unittest.TextTestRunner(verbosity=2)
        result = runner.run(unittest.defaultTestLoader.discover(here, "test_0*.py"))
        lettoclient.seed()
        rest = runner.run(unittest.defaultTestLoader.discover(here, "test_[!0]*.py"))
        result.testsRun += rest.testsRun
        result.failures += rest.failures
        result.errors += rest.errors
        failed = len(result.failures) + len(result.errors)
        try:
            pagecheck.check()
        except AssertionError as e:
            print("page check FAILED: %s" % e)
            failed += 1
        last = runner.run(unittest.defaultTestLoader.loadTestsFromName("final_admin"))
        result.testsRun += last.testsRun
        failed += len(last.failures) + len(last.errors)
        print("%d passed, %d failed" % (result.testsRun + 1 - failed, failed))
    finally:
        server.terminate()
        server.wait(60)
    sys.exit(1 if failed else 0)
