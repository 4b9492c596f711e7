// The MRAID 2.0 object the ad scripts use. The ad view sets its state and sizes through the
// set... functions; the ad's own calls go to the ad view through psm_mraid_bridge.
var mraid = (function (bridge) {
    var state = 'loading';
    var viewable = false;
    var placementType = 'inline';
    var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
    var resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: 'top-right', allowOffscreen: true};
    var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
    var defaultPosition = {offsetX: 0, offsetY: 0, width: 0, height: 0};
    var currentPosition = {offsetX: 0, offsetY: 0, width: 0, height: 0};
    var screenSize = {width: 0, height: 0};
    var maxSize = {width: 0, height: 0};
    var supported = {};
    var listeners = {};

    function copy(from, to) {
        for (var name in from) {
            if (from.hasOwnProperty(name)) {
                to[name] = from[name];
            }
        }
        return to;
    }

    var mraid = {
        getVersion: function () { return '2.0'; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (listener === undefined || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        fireEvent: function (event) {
            var args = Array.prototype.slice.call(arguments, 1);
            var list = (listeners[event] || []).slice();
            for (var i = 0; i < list.length; i++) {
                list[i].apply(null, args);
            }
        },

        // Called by the ad view.
        setState: function (newState) {
            state = newState;
            mraid.fireEvent('stateChange', state);
        },
        setViewable: function (isViewable) {
            viewable = isViewable;
            mraid.fireEvent('viewableChange', viewable);
        },
        setPlacementType: function (type) { placementType = type; },
        setDefaultPosition: function (position) { defaultPosition = position; },
        setCurrentPosition: function (position) {
            currentPosition = position;
            mraid.fireEvent('sizeChange', position.width, position.height);
        },
        setScreenSize: function (size) { screenSize = size; },
        setMaxSize: function (size) { maxSize = size; },
        setSupports: function (feature, isSupported) { supported[feature] = isSupported; },

        // Asked by the ad.
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        getPlacementType: function () { return placementType; },
        getDefaultPosition: function () { return copy(defaultPosition, {}); },
        getCurrentPosition: function () { return copy(currentPosition, {}); },
        getScreenSize: function () { return copy(screenSize, {}); },
        getMaxSize: function () { return copy(maxSize, {}); },
        supports: function (feature) { return supported[feature] === true; },
        getExpandProperties: function () { return copy(expandProperties, {}); },
        getResizeProperties: function () { return copy(resizeProperties, {}); },
        getOrientationProperties: function () { return copy(orientationProperties, {}); },

        // The ad view sets width and height; the ad sets useCustomClose, which goes to the view.
        setExpandProperties: function (properties) {
            copy(properties, expandProperties);
            if (properties.useCustomClose !== undefined) {
                bridge.executeNativeCall('EXPAND_PROPS', {useCustom: expandProperties.useCustomClose});
            }
        },
        useCustomClose: function (useCustom) {
            mraid.setExpandProperties({useCustomClose: useCustom});
        },
        setResizeProperties: function (properties) { copy(properties, resizeProperties); },
        setOrientationProperties: function (properties) {
            copy(properties, orientationProperties);
            bridge.executeNativeCall('ORIENTATION', orientationProperties);
        },
        expand: function (url) {
            bridge.executeNativeCall('EXPAND', {url: url, useCustom: expandProperties.useCustomClose});
        },
        resize: function () {
            bridge.executeNativeCall('RESIZE', resizeProperties);
        },
        // In the default state, close hides the ad; resized or expanded, it closes back to default.
        close: function () {
            bridge.executeNativeCall(state === 'default' ? 'HIDE' : 'CLOSE', {});
        },
        open: function (url) {
            window.location = url;
        }
    };
    return mraid;
})(psm_mraid_bridge);
