// Native side of the ad view's MRAID bridge. The ad's calls reach the ad view as navigations to
// psm://COMMAND?name=value&..., one at a time: the next waits until the view answers
// nativeCallComplete for the one before.
var psm_mraid_bridge = (function () {
    var queue = [];
    var waiting = false;
    var platform = '';

    function send() {
        if (waiting || queue.length === 0) {
            return;
        }
        waiting = true;
        window.location = queue.shift();
    }

    return {
        setPlatform: function (name) {
            platform = name;
        },
        getPlatform: function () {
            return platform;
        },
        executeNativeCall: function (command, params) {
            var query = [];
            for (var name in params) {
                if (params.hasOwnProperty(name) && params[name] !== undefined && params[name] !== null) {
                    query.push(encodeURIComponent(name) + '=' + encodeURIComponent(params[name]));
                }
            }
            queue.push('psm://' + command + (query.length ? '?' + query.join('&') : ''));
            send();
        },
        nativeCallComplete: function (command) {
            waiting = false;
            if (command === 'INIT' && window.mraid) {
                mraid.fireEvent('ready');
            }
            send();
        }
    };
})();
