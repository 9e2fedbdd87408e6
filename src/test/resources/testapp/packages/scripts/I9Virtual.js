// a virtual collection kept in this module's memory
var store = {};

function copy(obj) {
    var kept = {};
    for (var key in obj) {
        kept[key] = obj[key];
    }
    return kept;
}

exports.retrieve = function (args) {
    if (args.guid) {
        return store[args.guid] || null;
    }
    var all = [];
    for (var guid in store) {
        all.push(store[guid]);
    }
    return all;
};
exports.create = function (args) {
    store[args.newObj.guid] = copy(args.newObj);
};
exports.update = function (args) {
    store[args.oldObj.guid] = copy(args.newObj);
};
exports['delete'] = function (args) {
    delete store[args.oldObj.guid];
};
