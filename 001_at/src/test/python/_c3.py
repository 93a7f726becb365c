import lettoclient as c, re
s=c.Session()
s.login('lehrer1','letto')
s.menu('Mathematik')
if 'Bearbeiten einschalten' in s.page:
    s.ajax('form_folder','editMode'); s.get('main.jsf')
print(re.findall(r'<[^>]*upload[^>]*>', s.page)[:3])
a=s.upload('form_folder','upload','skript.pdf',b'%PDF-1.4 hallo')
print(a[:1500])
