# Developer aid: mends short (shrunk-build) member names of served libraries (RxJava 2, Glide, Gson,
# support RecyclerView) at the positions javac reports in <build>/check-all.txt, using the one
# mapping in rules.py. Run tools/check_all.sh first, then `python3 tools/shortnames/fix.py`;
# calls it cannot decide are listed in target/shortnames-unresolved.txt. Repeat until nothing applies.
import re, sys, collections, os
ROOT=os.path.join(os.path.dirname(os.path.abspath(__file__)),'..','..')+'/'
txt = open(ROOT+'target/check-all.txt', encoding='utf-8', errors='replace').read().split('\n')
recs=[]; cur=None
for line in txt:
    m = re.match(r'^(src/\S+):(\d+): error: (.*)$', line)
    if m: cur={'file':m.group(1),'line':int(m.group(2)),'msg':m.group(3),'extra':[]}; recs.append(cur)
    elif cur is not None: cur['extra'].append(line)
exec(open(os.path.join(os.path.dirname(os.path.abspath(__file__)),'rules.py')).read())
edits=collections.defaultdict(list); unresolved=[]
for r in recs:
    if 'cannot find symbol' not in r['msg']: continue
    ex='\n'.join(r['extra'])
    loc=re.search(r'location: (?:class|interface|variable \w+ of type) (\S+)',ex)
    sym=re.search(r'symbol:\s+(method|variable) (\w+)(?:\((.*)\))?\s*$',ex, re.M)
    if not (loc and sym): continue
    T=re.sub(r'<.*','',loc.group(1)).split('.')[-1]
    static = not re.search(r'location: (class|interface) \S+<', ex) and 'variable ' not in ex.split('location:')[1][:10]
    if T not in TYPES: continue
    kind,name,args=sym.group(1),sym.group(2),sym.group(3) or ''
    code=r['extra'][0]; caret=r['extra'][1] if len(r['extra'])>1 else ''
    col0 = caret.find('^')
    pre = code[:col0].rstrip() if col0>=0 else ''
    static = bool(re.search(r'(^|[^\w])'+re.escape(T)+r'$', pre)) or (kind=='variable' and bool(re.search(re.escape(T)+r'$', pre)))
    new = rule(T,kind,name,args,code,static,(os.path.basename(r['file']),r['line'],name))
    if not new:
        unresolved.append(f"{r['file'].split('virtual/')[-1]}:{r['line']}: {T}{' static' if static else ''} {kind} {name}({args}) || {code.strip()[:170]}"); continue
    col = caret.find('^')
    edits[r['file']].append((r['line'],col,name,new,kind))
n=0
for f,es in edits.items():
    lines=open(ROOT+f,encoding='utf-8').read().split('\n')
    for (ln,col,name,new,kind) in sorted(set(es), key=lambda e:(e[0],-e[1])):
        s=lines[ln-1]
        pat = re.compile(r'\.\s*'+re.escape(name)+(r'\s*\(' if kind=='method' else r'\b'))
        cands=[m for m in pat.finditer(s)]
        # caret at '.', pick candidate starting at col, else unique
        pick=[m for m in cands if m.start()==col]
        if not pick and len(cands)==1: pick=cands
        if not pick:
            # tabs: expand
            exp=s.expandtabs(8); 
            pick=[m for m in cands if len(s[:m.start()].expandtabs(8))==col]
        if not pick and col>=0 and col < len(s) and s[col]=='.' and s[col+1:].strip()=='' and ln < len(lines):
            s2=lines[ln]; m2=re.match(r'(\s*)'+re.escape(name)+r'(?=\s*\()', s2)
            if m2:
                lines[ln]=s2[:m2.end(1)]+new+s2[m2.end():]; n+=1; continue
        if not pick:
            # method name on next line? chain start '.name(' at line start
            unresolved.append(f"{f.split('virtual/')[-1]}:{ln}: POSITION {name}->{new} || {s.strip()[:150]}"); continue
        m=pick[0]
        seg=m.group(0).replace(name,new,1)
        s=s[:m.start()]+seg+s[m.end():]
        lines[ln-1]=s; n+=1
    open(ROOT+f,'w',encoding='utf-8').write('\n'.join(lines))
print('applied',n,file=sys.stderr)
open(ROOT+'target/shortnames-unresolved.txt','w').write('\n'.join(unresolved)+'\n')
print('unresolved',len(unresolved),file=sys.stderr)
