// The test app's script sign-in (authDomain SCRIPT). Its one service, i11local, needs no outside server: the
// "provider" sends the code <name> back to the callback, and the access token for it is 'i11token:<name>'.
function args() {
    return FF_JS_API.getThreadLocalObject('FF_AUTH_REQUEST_DATA');
}

exports.validAuthServices = function () {
    return ['i11local'];
};

exports.getRequestToken = function () {
    return {token: 'i11request', secret: 'i11requestSecret'};
};

exports.getAuthorizationUri = function () {
    var a = args();
    return ['https://provider.i11.test/authorize?token=', a.requestToken.token, '&redirect=', encodeURIComponent(a.callbackUri)].join('');
};

exports.getVerifierParameterName = function () {
    return 'code';
};

exports.getAccessToken = function () {
    return {token: 'i11token:' + args().verifier, secret: 'i11secret'};
};

exports.verifyCredential = function () {
    var match = /^i11token:(.+)$/.exec(String(args().credential.token));
    if (!match) throw 'token not issued by i11local';
    return {userName: match[1], firstName: 'Scripted', lastName: 'User', email: match[1] + '@i11.test'};
};

// the credential of a user named unsanitizable... can't be sanitized
exports.sanitizeCredential = function () {
    var credential = args().credential, clean = {};
    if (String(credential.userName).indexOf('unsanitizable') == 0) throw 'cannot sanitize';
    for (var key in credential) if (key != 'token' && key != 'secret') clean[key] = credential[key];
    return clean;
};

exports.validateRegisterRequest = function () {
    return String(args().registerRequest.scriptAuthService) == 'i11local';
};
