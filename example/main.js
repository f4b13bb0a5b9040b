// A page with a label and a button; the button's click shows a toast.
var sys = process.bindings.sys;
function noop() {}
function element(id, cls, attribute, layout, touchHandle, children) {
    return {__native_id: id, __class__: cls, __context_id: 'home', attribute: attribute,
        layout: layout, touchHandle: touchHandle || {}, children: children || []};
}
process.bindings.ControllerManager.open({
    __native_id: 'home',
    navigationItem: {title: 'Hello'},
    tabBarItem: {__native_id: 'home-tab', attribute: {}, touchHandle: {}},
    view: element('root', 'view', {bgcolor: '#FFFFFF'},
        {flexdirection: 'column', justifycontent: 'center', alignitems: 'center', flex: 1}, {}, [
            element('greeting', 'label', {text: 'Hello from the script', textcolor: '#333333'}, {width: 240, height: 40}),
            element('tap', 'button', {title: 'Tap me'}, {width: 120, height: 44},
                {onclick: function () { sys.makeToast('Tapped', 2); }})
        ]),
    _loadView: noop, _viewDidLoad: noop, _viewDidAppear: noop, _viewDidDisappear: noop, _destory: noop,
    emitUserInteraction: noop
}, {});
