// Server-side calls that reach outside servers, run by the extension /i11out?op=<name> with the request body as args.

// e-mail through the SMTP server at localhost:args.port, over SSL if args.ssl, signed in as i11 if args.password;
// args.omit names a mandatory parameter to leave out
exports.mail = function (args) {
    var params = {host: 'localhost', port: String(args.port), auth: String(!!args.password), authPort: String(args.port), startTls: String(!args.ssl),
        username: 'i11', password: String(args.password || 'i11'), from: 'app@i11.test', to: String(args.to), subject: String(args.subject), text: 'Hello from I11'};
    if (args.omit) delete params[args.omit];
    try {
        if (args.attachment) FF_JS_API.sendEmailWithAttachment(params, 'note.txt', new java.lang.String(args.attachment).getBytes('UTF-8'), 'text/plain');
        else FF_JS_API.sendEmail(params);
    } catch (e) {
        // keep the status code of the FFSSException
        throw {statusCode: e.javaException.getResponseCode(), statusMessage: String(e.javaException.getMessage())};
    }
    return 'sent';
};

// push to one user, synchronously; the results name the would-be targets while PushIsInactive
exports.push = function (args) {
    return String(FF_JS_API.sendPushNotifications([String(args.user)], {ios: {aps: {alert: 'I11 hello'}}}, true).getPushResults());
};

// a declined FirstData transaction paid by card args.card, then what the payment service recorded for it; then declined
// IPPay sale and check requests
exports.pay = function (args) {
    var payments = FF_JS_API.getPaymentService();
    var id = String(payments.newTransactionId()), next = String(payments.newTransactionId());
    var card = {Card_Number: String(args.card), Expiry_Date: '1230', VerificationStr2: '737'};
    var reply = JSON.parse(String(payments.processFirstDataCommitRequest(JSON.stringify({transactionId: id, userGuid: args.userGuid, amount: '1.00', card: card}))));
    var result = {ids: [id, next], reply: reply, requests: JSON.parse(String(payments.getAllRequestsByUserGuid(args.userGuid))),
        response: JSON.parse(String(payments.getResponseByTransactionId(id)))};
    payments.processSaleAVSRequest(JSON.stringify({amount: '1.00', card: card}));
    payments.processCheckAVSRequest(JSON.stringify({amount: '1.00', accountNumber: String(args.card)}));
    return result;
};

// the OAuth client: authorization URL, then a signed request to args.url
exports.scribe = function (args) {
    var scribe = FF_JS_API.getScribeWrapper(String(args.service));
    if (args.apiClass) scribe.setApiClassName(String(args.apiClass));
    if (args.key) { scribe.setApiKey(String(args.key)); scribe.setApiSecret('i11secret'); }
    var authUri = String(scribe.getAuthorizationUri(null, 'https://client.i11.test/done', true));
    var answer = scribe.request('GET', String(args.url), new org.scribe.model.Token('i11access', ''));
    return {authorizationUri: authUri, answer: answer};
};
