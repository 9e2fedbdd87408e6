// the server-side data API and utilities as scripts call them (test app); each op takes the extension request data
exports.log = function (event, ref) {
    FF_JS_API.getDataService('system').createObjAtUrl({clazz: 'I10Entry', event: event, ref: String(ref)}, '/I10Log');
};

// objects and queries as the caller
exports.objects = function (req) {
    var ds = FF_JS_API.getDataService(req.ffUser), name = req.httpContent.name;
    var thing = ds.createObjAtUrl({clazz: 'I10Thing', name: name}, '/I10Things');
    thing.note = 'updated';
    ds.updateObj(thing);
    var query = '/I10Things/(name eq \'' + name + '\')';
    var cursor = ds.getCursorForQuery(query), viaCursor = 0;
    while (cursor.hasNext()) { cursor.next(); viaCursor++; }
    cursor.close();
    var found = ds.getArrayFromUrl(query);
    var result = {note: ds.getObjFromUrl(thing.ffUrl).note, found: found.length, count: ds.getResultCountForQuery(query), viaCursor: viaCursor,
        filtered: ds.filterObjectsWithFFRQL(found, "note eq 'updated'").length};
    ds.deleteObjAtUrl(thing.ffUrl);
    result.afterDelete = ds.getArrayFromUrl(query).length;
    return result;
};

// grab bags, blobs and permissions as the caller
exports.grabBagsBlobsPermissions = function (req) {
    var ds = FF_JS_API.getDataService(req.ffUser), name = req.httpContent.name;
    var thing = ds.createObjAtUrl({clazz: 'I10Thing', name: name}, '/I10Things');
    var item = ds.createObjAtUrl({clazz: 'I10Item', name: name + '-item'}, '/I10Items');
    ds.grabBagAdd(item.ffUrl, thing.ffUrl, 'items');
    var result = {items: ds.grabBagGetAll(thing.ffUrl, 'items').length, counted: ds.grabBagCountObjects(thing.ffUrl, 'items')};
    ds.grabBagRemove(item.ffUrl, thing.ffUrl, 'items');
    result.afterRemove = ds.grabBagGetAll(thing.ffUrl, 'items').length;
    var bytes = new java.lang.String('i10 blob').getBytes();
    var withBlob = ds.saveBlob(thing.ffUrl, 'pic', bytes, 'image/png');
    var blobUrl = withBlob.ffRefs.filter(function (ref) { return ref.name == 'pic'; })[0].url;
    result.blob = String(new java.lang.String(ds.getBlob(withBlob, blobUrl.substring(blobUrl.lastIndexOf('/') + 1))));
    ds.setPermissionOnObject(thing.ffUrl, [req.ffUser], [], [req.ffUser], []);
    result.permission = ds.getPermission(thing.ffUrl);
    result.ffUrl = thing.ffUrl;
    return result;
};

// a blob saved on a new thing, or in place of the blob of the thing at ffUrl
exports.saveBlob = function (req) {
    var ds = FF_JS_API.getDataService(req.ffUser), body = req.httpContent;
    var ffUrl = body.ffUrl ? String(body.ffUrl) : String(ds.createObjAtUrl({clazz: 'I10Thing', name: 'i10blob'}, '/I10Things').ffUrl);
    ds.saveBlob(ffUrl, 'pic', new java.lang.String(body.text).getBytes('UTF-8'), 'image/png');
    return {ffUrl: ffUrl};
};

// the utilities for scripts
exports.utilities = function (req) {
    var body = req.httpContent;
    FF_JS_API.getLogger().info('i10 logger');
    print('i10', 'print');
    var locked = FF_JS_API.lockMutex(body.mutex, 5);
    var lockedAgain = FF_JS_API.lockMutex(body.mutex, 5);
    FF_JS_API.unlockMutex(body.mutex);
    FF_JS_API.realTimePublish(body.topic, 'i10 published');
    return {xml: JSON.parse(FF_JS_API.xml2json('<a><b>1</b></a>')), metadata: JSON.parse(FF_JS_API.getAppMetaData()).collections.length,
        setting: FF_JS_API.getFfdlSetting('MaxResultsCount'), locked: locked, lockedAgain: lockedAgain,
        signed: FF_JS_API.signatureMatchesSignedData(body.key, body.data, body.signature),
        forged: FF_JS_API.signatureMatchesSignedData(body.key, body.data + 'x', body.signature)};
};

// an object created with the guid the caller gives
exports.createWithGuid = function (req) {
    return FF_JS_API.getDataService(req.ffUser).createObjAtUrl({clazz: 'I10Made', guid: req.httpContent.guid}, '/I10Made');
};

// FFDL executed by a script
exports.ffdl = function (req) {
    return FF_JS_API.executeFFDL(req.httpContent.ffdl);
};

// a script resets the caller's password
exports.resetPassword = function (req) {
    FF_JS_API.resetPassword(req.ffUser, req.httpContent.password);
    return 'reset';
};
