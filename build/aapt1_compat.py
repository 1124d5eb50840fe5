# Makes an AAR's res readable by aapt v1: the <id/> short form, <macro> values inlined, attrs listed twice in one
# declare-styleable dropped, and every @+id declared up front; percent dimens become fractions (aapt v1 does not resolve forward references).
import pathlib, re, sys
res = pathlib.Path(sys.argv[1])
files = list(res.rglob('*.xml'))
macros, ids = {}, set()
for f in files:
    text = f.read_text()
    macros.update((n, v.strip()) for n, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    ids.update(re.findall(r'@\+id/([\w.]+)', text))


def dedupe(match):
    seen, out = set(), []
    for line in match.group(0).split('\n'):
        name = re.search(r'<attr name="([^"]+)"\s*/>', line)
        if name and name.group(1) in seen:
            continue
        if name:
            seen.add(name.group(1))
        out.append(line)
    return '\n'.join(out)


for f in files:
    text = f.read_text()
    new = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', new)
    new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', new)
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
    new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
    new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, new, flags=re.S)
    if new != text:
        f.write_text(new)
if ids:
    (res / 'values').mkdir(exist_ok=True)
    (res / 'values' / 'aapt1_ids.xml').write_text('<resources>\n' + ''.join(
        f'    <item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')
