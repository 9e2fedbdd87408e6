/*
 * One class answers four hook kinds, each through its own execute overload: a custom HTTP
 * extension, object events, grab bag events and a scheduled task. The two event overloads append a
 * line to EVENTS, a copy-on-write list that a test can read while requests run. The scheduled task
 * writes an I10Entry to /I10Log as system. The extension works as the active user: it throws a
 * chosen status, runs the server API end to end, stores a blob, or echoes the request.
 */
package com.zenlafen.noserver.hooks;

import com.zenlafen.noserver.pub.api.FFDataObject;
import com.zenlafen.noserver.pub.api.FFSSAPI;
import com.zenlafen.noserver.pub.api.FFSSException;
import com.zenlafen.noserver.pub.api.FFSSExtensionHook;
import com.zenlafen.noserver.pub.api.FFSSExtensionRequestData;
import com.zenlafen.noserver.pub.api.FFSSGrabBagEventData;
import com.zenlafen.noserver.pub.api.FFSSGrabBagEventHook;
import com.zenlafen.noserver.pub.api.FFSSHttpRequestData;
import com.zenlafen.noserver.pub.api.FFSSHttpResponse;
import com.zenlafen.noserver.pub.api.FFSSObjectEventData;
import com.zenlafen.noserver.pub.api.FFSSObjectEventHook;
import com.zenlafen.noserver.pub.api.FFSSScheduledHook;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The test app's Java hooks: an app class named in its FFDL as java:com.zenlafen.noserver.hooks.I10Hooks. */
public class I10Hooks implements FFSSExtensionHook, FFSSObjectEventHook, FFSSGrabBagEventHook, FFSSScheduledHook {

    /** What the event hooks saw, one line per call. */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

    /** /i10java: ?op=api runs the Java server API as the caller, ?op=blob saves a blob, otherwise echoes the request or throws ?code. */
    @Override
    public void execute(FFSSAPI api, FFSSExtensionRequestData request, FFSSHttpResponse response) throws FFSSException {
        // LinkedHashMap keeps the keys in insertion order in the JSON reply.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        String user = request.getActiveUser().getGuid();
        // ?code is checked before ?op, so it takes precedence over any op; a value that is not a
        // number throws NumberFormatException rather than FFSSException.
        if (request.getHttpParameters().get("code") != null) {
            throw new FFSSException(Integer.parseInt((String) request.getHttpParameters().get("code")), "i10 java refused");
        }
        if ("api".equals(request.getHttpParameters().get("op"))) {
            FFDataObject thing = api.newObject("/I10Things", "I10Thing");
            thing.setIvar("name", request.getHttpContent().get("name"));
            // createObjAtUri returns the stored object, which replaces the local one so that later
            // calls use its URL.
            thing = api.createObjAtUri(thing, user);
            FFDataObject item = api.createObjAtUri(api.newObject("/I10Items", "I10Item"), user);
            // This links the item to the thing under the bag name items, which grabBagGetAll
            // counts below.
            api.grabBagAdd(item.getUrl(), thing.getUrl(), "items", user);
            thing.setIvar("note", "updated by Java");
            api.updateObj(thing, user);
            result.put("fetched", api.getObjFromUri(thing.getUrl(), user).getIvar("note"));
            result.put("queried", api.getArrayFromUri("/I10Things/(name eq '" + request.getHttpContent().get("name") + "')", user).size());
            // The cursor reads the note of its first match, so at least one thing with the posted
            // name must exist at this point.
            result.put("cursor", api.getCursorForQuery("/I10Things/(name eq '" + request.getHttpContent().get("name") + "')", user).next().getValue().getIvar("note"));
            result.put("items", api.grabBagGetAll(thing.getUrl(), "items", user).size());
            result.put("setting", api.getFfdlSetting("MaxResultsCount"));
            result.put("xml", api.xml2json("<a><b>1</b></a>"));
            // && short-circuits, so the unlock runs only after a successful lock; the mutex name
            // includes the caller's GUID.
            result.put("locked", api.lockMutex("I10Mutex" + user, 5) && api.unlockMutex("I10Mutex" + user));
            api.deleteObjAtUri(thing.getUrl(), user);
            // Counted after the delete, this gives the number of things still matching the posted
            // name.
            result.put("deleted", api.getArrayFromUri("/I10Things/(name eq '" + request.getHttpContent().get("name") + "')", user).size());
        } else if ("blob".equals(request.getHttpParameters().get("op"))) {
            // a blob saved on a new thing, or in place of the blob of the thing at ffUrl
            String ffUrl = (String) request.getHttpContent().get("ffUrl");
            FFDataObject thing = api.newObject("/I10Things", "I10Thing");
            thing.setIvar("name", "i10blob");
            // With ffUrl set, the new local thing is discarded and the existing one is fetched;
            // without it, the thing named i10blob is created.
            thing = ffUrl == null ? api.createObjAtUri(thing, user) : api.getObjFromUri(ffUrl, user);
            // The text member is required here, because a missing one makes the cast value null
            // and getBytes throws.
            byte[] data = ((String) request.getHttpContent().get("text")).getBytes(StandardCharsets.UTF_8);
            // The bytes are stored under the member pic and labelled image/png whatever they hold;
            // the reply carries the URL of the returned object.
            result.put("ffUrl", api.saveBlob(thing, "pic", data, "image/png", user).getUrl());
        } else {
            result.put("method", request.getHttpMethod());
            result.put("content", request.getHttpContent());
            result.put("user", request.getActiveUser().getIvar("userName"));
        }
        response.setResponseObject(result);
        response.setStatusMessage("i10 java");
    }

    @Override
    public void execute(FFSSAPI api, FFSSHttpRequestData request, FFSSObjectEventData data) throws FFSSException {
        // request is checked for null, and the method is logged as null when there is no request.
        EVENTS.add("object " + data.getNewObj().getGuid() + " " + (request == null ? null : request.getHttpMethod()));
    }

    @Override
    public void execute(FFSSAPI api, FFSSHttpRequestData request, FFSSGrabBagEventData data) throws FFSSException {
        EVENTS.add("grabbag " + data.getEventType() + " " + data.getGrabBagName() + " " + data.getItemObj().getGuid());
    }

    @Override
    public void execute(FFSSAPI api) throws FFSSException {
        FFDataObject entry = api.newObject("/I10Log", "I10Entry");
        // Only the length of the system password setting is logged, not its value.
        entry.setIvar("event", "scheduled " + api.getFfdlSetting("SystemUserPassword").length());
        entry.setIvar("ref", "i10JavaTask");
        // The entry is created as system, since this overload receives no request or user.
        api.createObjAtUri(entry, "system");
    }
}
