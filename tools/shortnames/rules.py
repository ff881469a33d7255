# The one short-name -> real-name mapping for served libraries (type, static?, short name, argument
# pattern as javac prints it, real name). Used by fix.py.
TYPES = {'RecyclerView','LinearLayoutManager','GridLayoutManager','LayoutManager','RequestOptions','Glide','DrawableTransitionOptions','BitmapTransitionOptions','RequestManager','RequestBuilder','SimpleTarget','DiskCacheStrategy','LinearSnapHelper','OrientationHelper','Util','Maybe','Single','Observable','Completable','Flowable','Maybe','Subject','PublishSubject','ReplaySubject','BehaviorSubject','CompletableSubject','SingleSubject',
 'CompositeDisposable','Disposable','Disposables','Schedulers','AndroidSchedulers','Functions','SingleEmitter','CompletableEmitter','ObservableEmitter',
 'TypeToken','Gson','GsonBuilder','Scheduler','DisposableSingleObserver'}
THROW = r'(\w*Exception|\w*Error|Throwable)'
# (type, static?, name, args-regex) -> real ; static None = either
R = [
 ('Single',False,'a',r'(long|int),TimeUnit', 'timeout'),
 ('Schedulers',None,'a',r'',          'computation'),
 ('Schedulers',None,'b',r'',          'io'),
 ('Schedulers',None,'c',r'',          'newThread'),
 ('Schedulers',None,'a',r'.+',        'from'),
 ('AndroidSchedulers',None,'a',r'',   'mainThread'),
 ('AndroidSchedulers',None,'a',r'.+', 'from'),
 ('Functions',None,'a',r'',           'identity'),
 ('Functions',None,'b',r'',           'emptyConsumer'),
 ('Functions',None,'c',None,          'EMPTY_ACTION'),
 ('Functions',None,'e',None,          'ERROR_CONSUMER'),
 ('Disposables',None,'a',r'',         'empty'),
 ('Disposables',None,'b',r'',         'disposed'),
 ('Disposable',None,'b',r'',          'dispose'),
 ('CompositeDisposable',None,'b',r'', 'dispose'),
 ('CompositeDisposable',None,'a',r'\w*Disposable', 'add'),
 ('CompositeDisposable',None,'b',r'\w*Disposable', 'remove'),
 ('CompositeDisposable',None,'a',r'', 'size'),
 ('TypeToken',None,'b',r'',           'getType'),
 ('Gson',None,'a',r'.+,.+',           'fromJson'),
 ('Gson',None,'b',r'[^,]+',           'toJson'),
 ('GsonBuilder',None,'a',r'',         'disableHtmlEscaping'),
 ('GsonBuilder',None,'c',r'',         'create'),
 ('PublishSubject',True,'l',r'',      'create'),
 ('ReplaySubject',True,'e',r'int',    'createWithSize'),
 ('*Subject',False,'n',r'',           'toSerialized'),
 ('*Subject',False,'c_',r'.+',        'onNext'),
 ('*Subject',False,'a',r'',           'onComplete'),
 ('*Subject',False,'a',THROW,         'onError'),
 ('*Subject',False,'m',r'',           'hasComplete'),
 ('*Subject',False,'g',r'',           'hide'),
 ('CompletableEmitter',None,'a',r'',  'onComplete'),
 # Single static
 ('Single',False,'a',r'(?!\w*Transformer)(Single.*,.*|\w*Single\w*,.*)', 'zipWith'),
 ('Single',True,'b',THROW,            'error'),
 ('Single',True,'b',r'.+',            'just'),
 ('Single',True,'c',r'.+',            'fromCallable'),
 ('Single',True,'a',r'.*Callable<.*Single.*|this::\w+|\w+::\w+|Callable<SingleSource.*', 'defer'),
 ('Single',True,'a',r'.*SingleOnSubscribe.*', 'create'),
 # Single instance
 ('Single',False,'a',r'Scheduler',    'observeOn'),
 ('Single',False,'b',r'Scheduler',    'subscribeOn'),
 ('Single',False,'b',r'',             'blockingGet'),
 ('Single',False,'e',r'',             'ignoreElement'),
 ('Single',False,'j',r'',             'toObservable'),
 ('Single',False,'a',r'.*Function<[^,]+,\s*\??\s*(extends )?(Single|SingleSource)\b.*', 'flatMap'),
 ('Single',False,'d',r'.*Function<[^,]+,\s*(Completable|CompletableSource)>.*', 'flatMapCompletable'),
 ('Single',False,'e',r'.*Function<.*', 'map'),
 ('Single',False,'a',r'(?!Single)(?!\w*Observable)(?!.*Function<)[^,]+,[^,]+', 'subscribe'),
 ('Single',False,'c',r'.*Consumer<(?!Throwable).*', 'doOnSuccess'),
 ('Single',False,'d',r'.*Consumer<Throwable>.*', 'doOnError'),
 # Completable static
 ('Completable',True,'b',r'',         'complete'),
 ('Completable',True,'b',THROW,       'error'),
 ('Completable',True,'a',r'.*Runnable.*', 'fromRunnable'),
 ('Completable',True,'a',r'.*Callable<.*CompletableSource.*', 'defer'),
 ('Completable',True,'b',r'.*Callable.*', 'fromCallable'),
 ('Completable',True,'b',r'(\w*List|Iterable|ImmutableList|Collection|Set)(<.*)?', 'merge'),
 ('Completable',True,'a',r'\w*Subject.*|Observable.*', 'fromObservable'),
 # Completable instance
 ('Completable',False,'a',r'Scheduler', 'observeOn'),
 ('Completable',False,'b',r'Scheduler', 'subscribeOn'),
 ('Completable',False,'b',r'Completable|CompletableSource', 'andThen'),
 ('Completable',False,'f',r'.+',      'doFinally'),
 ('Completable',False,'a',r'[^,]+,[^,]+', 'subscribe'),
 # Observable static
 ('Observable',True,'b',r'(\w*List|Iterable|ImmutableList|Collection|Set)(<.*)?', 'fromIterable'),
 ('Observable',True,'b',r'\(\)->.*|<anonymous Callable.*|Callable.*', 'fromCallable'),
 ('Observable',True,'b',r'.+',        'just'),
 ('Observable',True,'a',r'long,TimeUnit', 'interval'),
 ('Observable',True,'a',r'int,int',   'range'),
 ('Observable',False,'a',r'Scheduler', 'observeOn'),
 ('Observable',False,'b',r'Scheduler', 'subscribeOn'),
 ('Observable',False,'a',r'(?!Single)(?!\w*Observable)(?!.*Function<)[^,]+,[^,]+', 'subscribe'),
]

LAM = r'(\(.*|\w+::.*)'
R += [
 ('Single',False,'a',r'\(\)->.*',       'doAfterTerminate'),
 ('Single',False,'a',LAM,             'flatMap'),
 ('Single',False,'a',r'long',         'retry'),
 ('Single',False,'e',LAM,             'map'),
 ('Single',False,'e',r'.*Consumer<.*', 'subscribe'),
 ('Single',False,'d',r'\(Throwable.*|\((throwable|error|e|t)\)->.*',  'doOnError'),
 ('Single',False,'d',LAM,             'flatMapCompletable'),
 ('Single',False,'b',r'.*Action.*|\w+::close|\(\)->.*', 'doFinally'),
 ('Single',False,'c',r'\w*SingleObserver.*|.*Observer<.*|\w+Observer', 'subscribe'),
 ('Single',False,'c',r'\(\w+ \w+\)->.*|\(\w+\)->.*', 'doOnSuccess'),
 ('Single',True,'a',r'this::\w.*|\w+::\w.*', 'defer'),
 ('Completable',False,'a',r'\(Throwable.*|.*Consumer<Throwable>.*', 'doOnError'),
 ('Completable',False,'a',r'.*Function<Throwable.*', 'onErrorResumeNext'),
 ('Completable',False,'b',r'<anonymous Action>|.*Action|\(\)->.*', 'doOnComplete'),
 ('Completable',False,'c',r'<anonymous Action>|.*Action|\(\)->.*', 'doOnDispose'),
 ('Completable',False,'g',r'.+',      'subscribe'),
 ('Completable',False,'b',r'long,TimeUnit', 'delay'),
 ('Completable',True,'a',r'\(\)->.*', 'fromAction'),
 ('Observable',False,'c',r'\(\)->.*|<anonymous Action>|.*Action', 'doOnComplete'),
 ('Observable',False,'c',r'.*Predicate.*', 'takeWhile'),
 ('Observable',False,'a',r'.*Predicate.*|Optional::isPresent', 'filter'),
 ('Observable',False,'b',r'long', 'take'),
 ('Observable',False,'b',r'this::.*|.*Consumer.*', 'subscribe'),
 ('Observable',False,'k',r'', 'toList'),
 ('Observable',False,'k',LAM+'|.*Function.*', 'map'),
 ('Single',False,'a',r'.*BooleanSupplier.*', 'repeatUntil'),
 ('Single',False,'c',r'\(.*', 'doOnSuccess'),
 ('Completable',False,'b',r'\w+::.*', 'doOnComplete'),
 ('Observable',False,'i',r'.+',       'flatMapSingle'),
 ('Observable',False,'e',r'.+',       'flatMap'),
 ('Observable',False,'g',r'.+',       'flatMapIterable'),
 ('Observable',False,'b',r'.*Iterable.*', 'flatMapIterable'),
 ('Observable',False,'b',r'.*CompletableSource.*', 'flatMapCompletable'),
 ('Observable',False,'a',r'.*ObservableSource.*', 'concatMap'),
]

R += [
 ('*Subject',False,'b',r'long,long,TimeUnit', 'buffer'),
 ('*Subject',False,'c',r'long,TimeUnit', 'sample'),
 ('Observable',False,'b',r'\(\)->.*', 'doOnDispose'),
 ('Observable',False,'a',r'\(.*\),\(Throwable.*\),\(\)->.*', 'subscribe'),
 ('Completable',False,'g',r'', 'subscribe'),
 ('Completable',False,'a',r'', 'cache'),
 ('Single',False,'a',r'', 'cache'),
 ('Observable',False,'a',r'BooleanSupplier', 'repeatUntil'),
 ('Completable',False,'f',r'', 'onErrorComplete'),
 ('Completable',False,'d',r'<anonymous Action>|.*Action|\(\)->.*|\w+::\w+', 'doOnTerminate'),
 ('Completable',False,'e',r'<anonymous Action>|.*Action|\(\)->.*|\w+::\w+', 'doAfterTerminate'),
 ('Completable',False,'b',r'Single.*', 'andThen'),
 ('Completable',False,'a',r'CompletableTransformer', 'compose'),
 ('Single',False,'a',r'SingleTransformer.*', 'compose'),
 ('Single',False,'a',r'AnyObserver.*', 'subscribe'),
 ('Single',False,'e',r'<anonymous Function.*', 'map'),
 ('Single',False,'c',r'<anonymous Consumer.*|\w+::\w+', 'doOnSuccess'),
 ('SingleEmitter',False,'a',r'.+', 'onSuccess'),
 ('SingleEmitter',False,'b',r'\w*(Exception|Error|Throwable)', 'onError'),
 ('*LayoutManager',False,'b',r'int', 'setOrientation'),
 ('*LayoutManager',False,'e',r'int', 'scrollToPosition'),
 ('RecyclerView',False,'d',r'int', 'findViewHolderForLayoutPosition'),
 ('OrientationHelper',False,'a',r'View', 'getDecoratedStart'),
 ('OrientationHelper',False,'e',r'View', 'getDecoratedMeasurement'),
]
R += [('Flowable',False,'h',r'','lastElement'),('Maybe',False,'e',r'','ignoreElement')]
R += [('Single',False,'f',r'','toCompletable')]
R += [
 ('RecyclerView',False,'a',r'.*OnScrollListener.*', 'addOnScrollListener'),
 ('RecyclerView',False,'b',r'.*OnScrollListener.*', 'removeOnScrollListener'),
 ('RecyclerView',False,'a',r'int,int', 'smoothScrollBy'),
 ('RecyclerView',False,'e',r'int', 'findViewHolderForAdapterPosition'),
 ('RecyclerView',False,'d',r'View', 'getChildAdapterPosition'),
 ('RecyclerView',False,'f',r'View', 'getChildLayoutPosition'),
 ('RecyclerView',False,'a',r'int', 'scrollToPosition'),
 ('RecyclerView',False,'c',r'int', 'smoothScrollToPosition'),
 ('RecyclerView',False,'g',r'', 'stopScroll'),
 ('RecyclerView',False,'a',r'.*ItemDecoration.*', 'addItemDecoration'),
 ('*LayoutManager',False,'n',r'', 'findFirstVisibleItemPosition'),
 ('*LayoutManager',False,'o',r'', 'findFirstCompletelyVisibleItemPosition'),
 ('*LayoutManager',False,'p',r'', 'findLastVisibleItemPosition'),
 ('*LayoutManager',False,'q',r'', 'findLastCompletelyVisibleItemPosition'),
 ('*LayoutManager',False,'z',r'', 'getChildCount'),
 ('*LayoutManager',False,'i',r'int', 'getChildAt'),
 ('*LayoutManager',False,'d',r'View', 'getPosition'),
 ('*LayoutManager',False,'f',r'', 'canScrollHorizontally'),
 ('*LayoutManager',False,'g',r'', 'canScrollVertically'),
 ('OrientationHelper',True,'a',r'.*LayoutManager', 'createHorizontalHelper'),
 ('OrientationHelper',True,'b',r'.*LayoutManager', 'createVerticalHelper'),
 ('Glide',True,'b',r'Context', 'with'),
 ('Glide',True,'a',r'Context|Globals|Application', 'get'),
 ('Glide',True,'a',r'.+', 'with'),
 ('Glide',False,'g',r'', 'clearDiskCache'),
 ('RequestOptions',None,'a',r'Drawable|int', 'placeholder'),
 ('RequestOptions',None,'b',r'Drawable|int', 'error'),
 ('RequestOptions',None,'a',r'.*Transformation.*', 'transform'),
 ('RequestOptions',None,'a',r'.*RequestListener.*', 'listener'),
 ('*TransitionOptions',None,'a',r'', 'crossFade'),
 ('RequestManager',False,'f',r'', 'asBitmap'),
 ('RequestManager',False,'a',r'[^,]+', 'load'),
 ('RequestManager',False,'b',r'[^,]+', 'load'),
 ('RequestBuilder',False,'a',r'\w*ImageView|\w*View|.*Target.*|.*anonymous.*Target.*', 'into'),
 ('RequestBuilder',False,'a',r'RequestOptions', 'apply'),
 ('RequestBuilder',False,'a',r'.*TransitionOptions.*', 'transition'),
 ('RequestBuilder',False,'a',r'.*RequestListener.*', 'listener'),
 ('RequestBuilder',False,'a',r'String|Uri|Integer|File|Object', 'load'),
 ('RequestBuilder',False,'c',r'', 'submit'),
 ('DiskCacheStrategy',True,'a',None, 'ALL'),
 ('Util',True,'a',None, 'SDK_INT'),
 ('Util',True,'i',r'String', 'inferContentType'),
]
# FlexibleAdapter 5.0 (stand-in in stubs/eu/davidea) and its subclasses; IExpandable items: p isExpanded,
# c(boolean) setExpanded, q getExpansionLevel, r getSubItems; HistoryHeaderItem d/e(boolean) setDraggable/setSelectable.
FA=('FlexibleAdapter','LookEffectAdapter','LooksImageAdapter','MenuAdapter','MakeupPanelPaging','IapMakeupPanelPaging')
TYPES |= set(FA) | {'FlexibleItemDecoration','RecycledViewPool'}
for (n,ar,real) in [('i','int','getItem'),('h_','','getItemCount'),('U','','getSelectedItemCount'),('V','','getSelectedPositions'),
  ('s','','clearSelection'),('t','int','toggleSelection'),('e','','notifyDataSetChanged'),('a','int','notifyItemChanged'),
  ('B','int','notifyItemRemoved'),('D','int','setMode'),('b',r'\w*List.*','updateDataSet'),('a',r'\w*List.*,boolean','updateDataSet'),
  ('c',r'\w*List.*','onLoadMoreComplete'),('x','int','isExpanded'),('z','int','collapse'),('h','boolean','setAutoCollapseOnExpand'),
  ('i','boolean','setAutoScrollOnExpand'),('l','boolean','setRecursiveCollapse'),('m','boolean','setNotifyChangeOfUnfilteredItems'),
  ('n','boolean','setNotifyMoveOfFilteredItems'),('n',r'[^,]+','expand'),('C','int','setAnimateToLimit'),
  ('f','boolean','setAnimationOnForwardScrolling'),('g','boolean','setAnimationOnReverseScrolling'),('a','long','setAnimationInitialDelay'),
  ('k','boolean','setLoadingMoreAtStartUp'),('j','boolean','setTopEndless'),('r','','expandItemsAtStartUp'),('F','','showAllHeaders'),
  ('P','','getRecyclerView'),('v','','getScrollableHeaders'),('w','','removeAllScrollableHeaders'),
  ('a',r'[^,]+,long,boolean','addScrollableHeaderWithDelay'),('a',r'[^,]+,[^,]+','setEndlessScrollListener'),
  ('a',r'(?!int$)(?!long$)(?!\w*List)[^,]+','getGlobalPositionOf')]:
    R += [(t,False,n,ar,real) for t in FA]
R += [('FlexibleItemDecoration',False,'b','int','addItemViewType'),('FlexibleItemDecoration',False,'a','int','withOffset'),
      ('FlexibleItemDecoration',False,'a',r'int,Integer\[\]','withDivider'),('RecycledViewPool',False,'a','int,int','setMaxRecycledViews'),
      ('*LayoutManager',False,'b','int,int','scrollToPositionWithOffset')]
TYPES |= {'ViewHolder','TabLayout','JsonObject','JsonElement'}
R += [('ViewHolder',False,'e','','getLayoutPosition'),('ViewHolder',False,'h','','getItemViewType'),
      ('TabLayout',False,'a',r'.*OnTabSelectedListener.*','addOnTabSelectedListener'),
      ('JsonObject',False,'a','String','get'),('JsonElement',False,'k','','getAsJsonObject'),('Gson',False,'a',r'[^,]+','toJsonTree')]
MANUAL={('ColorChooserPanel.java',271,'b'):'with',('EyebrowsPanel.java',1804,'b'):'doOnComplete',('LauncherBannerRequest.java',461,'a'):'doOnNext',('ColorPickerUnit.java',1699,'a'):'defer'}
def rule(T,kind,name,args,code,static,fl=None):
    if fl and fl in MANUAL: return MANUAL[fl]
    for (t,st,n,ar,real) in R:
        if t.startswith('*'):
            if not T.endswith(t[1:]): continue
        elif t=='Observable' and T.endswith('Subject') and not static: pass
        elif t!=T: continue
        if n!=name: continue
        if st is not None and st!=static: continue
        if kind=='variable':
            if ar is None: return real
            continue
        if ar is None: continue
        if re.fullmatch(ar, args or ''): return real
    return None
