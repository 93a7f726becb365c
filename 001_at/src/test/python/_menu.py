import lettoclient as c, sys
s=c.Session()
p=s.login(sys.argv[1],'letto')
print(s.url); n=s.forms().nodes; print(n)
for lab in n:
    try:
        s.menu(lab); print('ok', lab)
    except AssertionError as e: print('FAIL', lab, str(e)[:400])
