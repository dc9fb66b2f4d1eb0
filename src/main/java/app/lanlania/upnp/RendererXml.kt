/*
 * Builds and reads the XML a UPnP MediaRenderer exchanges: the device description, the service
 * descriptions (SCPD) for AVTransport, RenderingControl and ConnectionManager, SOAP action
 * responses and faults, plus UPnP time strings. Incoming SOAP bodies go through arguments, which
 * unescapes values, while response, fault and description escape the text they insert. The three
 * service-type URNs below are shared by serviceType, description and the SCPD builders, and each
 * SCPD builder hands lists of private Action and StateVar records to scpd, which writes them in
 * list order. The object holds no mutable state.
 */
package app.lanlania.upnp

private const val AV = "urn:schemas-upnp-org:service:AVTransport:1"
private const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"
private const val CM = "urn:schemas-upnp-org:service:ConnectionManager:1"

object RendererXml {

    /**
     * Only "av" and "rc" are matched; any other string, including an empty or misspelled one such
     * as "xyz", yields the ConnectionManager URN.
     */
    fun serviceType(short: String): String = when (short) {
        "av" -> AV
        "rc" -> RC
        else -> CM
    }

    /**
     * Computed once when the object is initialised: each of the twelve MIME types becomes
     * "http-get:*:<type>:*", joined by commas with no spaces, so the list starts
     * "http-get:*:audio/mpeg:*,http-get:*:audio/flac:*".
     */
    val sinkProtocols: String =
        listOf("audio/mpeg", "audio/flac", "audio/x-flac", "audio/mp4", "audio/x-m4a", "audio/aac",
            "audio/ogg", "audio/opus", "audio/wav", "audio/x-wav", "audio/L16", "audio/x-ms-wma")
            .joinToString(",") { "http-get:*:$it:*" }

    /**
     * "&" is replaced first so the entities added by the later steps are not escaped again: "<"
     * becomes "&lt;", not "&amp;lt;". Apostrophes are left unchanged.
     */
    fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * "&amp;" is decoded last so that "&amp;lt;" yields the literal text "&lt;" and not "<".
     */
    fun unescape(s: String): String = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    /** Pull the named action arguments out of a SOAP request body, unescaped. */
    fun arguments(soapBody: String): Map<String, String> {
        // Takes the first element directly inside the Body (any namespace prefix) as the action;
        // group 1 is its local name and group 2 is its content, ended lazily at the first closing
        // tag with that name. With no Body or no action element the result is an empty map. For
        // "<s:Body><u:Play
        // xmlns:u=...><InstanceID>0</InstanceID><Speed>1</Speed></u:Play></s:Body>", group 1 is
        // "Play".
        val action = Regex("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)[^>]*>([\\s\\S]*?)</(?:\\w+:)?\\1>")
            .find(soapBody) ?: return emptyMap()
        val out = HashMap<String, String>()
        // Only unprefixed argument tags are matched, and findAll resumes after each match, so a
        // nested element is swallowed into its parent's value. A repeated name keeps the last
        // value. The Play example yields {InstanceID=0, Speed=1}, and escaped metadata comes back
        // as raw XML text.
        Regex("<(\\w+)[^>]*>([\\s\\S]*?)</\\1>").findAll(action.groupValues[2]).forEach {
            out[it.groupValues[1]] = unescape(it.groupValues[2])
        }
        // Self-closing empty args, e.g. <CurrentURI/>.
        Regex("<(\\w+)\\s*/>").findAll(action.groupValues[2]).forEach {
            // putIfAbsent keeps a value already read from an open/close pair, so the self-closing
            // form only fills in names not yet present.
            out.putIfAbsent(it.groupValues[1], "")
        }
        return out
    }

    /**
     * Values are escaped and written in list order, but element names are inserted as given. For
     * example, the RenderingControl URN with "GetVolume" and ("CurrentVolume", "30") gives
     * <u:GetVolumeResponse
     * xmlns:u="...RenderingControl:1"><CurrentVolume>30</CurrentVolume></u:GetVolumeResponse>. An
     * empty list gives an empty response element.
     */
    fun response(serviceType: String, action: String, values: List<Pair<String, String>>): String {
        val body = values.joinToString("") { (k, v) -> "<$k>${escape(v)}</$k>" }
        return """<?xml version="1.0"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:${action}Response xmlns:u="$serviceType">$body</u:${action}Response></s:Body></s:Envelope>"""
    }

    /**
     * The faultcode is always s:Client; the error code goes in as a decimal number and only the
     * description is escaped.
     */
    fun fault(code: Int, description: String): String =
        """<?xml version="1.0"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>$code</errorCode><errorDescription>${escape(description)}</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"""

    /** Parse a UPnP H:MM:SS[.ffffff] time into milliseconds. */
    fun parseTime(text: String): Long {
        // Anything other than exactly three colon-separated parts, or any part that fails to
        // parse, returns 0 instead of throwing. Seconds are read as a double so a fraction
        // survives: "0:03:25.500" gives (0*3600 + 3*60)*1000 + 25.5*1000 = 205500. Unpadded fields
        // also work: "1:2:3" gives 3723000. The sum becomes a Double, and toLong drops any
        // sub-millisecond part.
        val parts = text.trim().split(":")
        if (parts.size != 3) return 0
        val seconds = parts[2].toDoubleOrNull() ?: return 0
        val minutes = parts[1].toLongOrNull() ?: return 0
        val hours = parts[0].toLongOrNull() ?: return 0
        return ((hours * 3600 + minutes * 60) * 1000 + seconds * 1000).toLong()
    }

    fun formatTime(ms: Long): String {
        // Negative input is clamped to 0, and integer division drops the milliseconds, so 205500
        // becomes "0:03:25". Hours are neither padded nor capped, so 3723000 becomes "1:02:03". A
        // round trip through parseTime therefore loses the fraction.
        val total = (ms.coerceAtLeast(0)) / 1000
        return "%d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
    }

    /**
     * Only the friendly name is escaped; the uuid is inserted raw after the "uuid:" prefix. For
     * each service, the description advertises its SCPD, control and event-subscription paths.
     * Each serviceType element reuses the same constant that serviceType(short) returns for that
     * service.
     */
    fun description(name: String, uuid: String): String =
        """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0" xmlns:dlna="urn:schemas-dlna-org:device-1-0">
<specVersion><major>1</major><minor>0</minor></specVersion>
<device>
<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
<friendlyName>${escape(name)}</friendlyName>
<manufacturer>Lanlania</manufacturer>
<modelName>Lanlania receiver</modelName>
<modelDescription>Lanlania music player</modelDescription>
<UDN>uuid:$uuid</UDN>
<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>
<serviceList>
<service><serviceType>$AV</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/av.xml</SCPDURL><controlURL>/ctl/av</controlURL><eventSubURL>/evt/av</eventSubURL></service>
<service><serviceType>$RC</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId><SCPDURL>/rc.xml</SCPDURL><controlURL>/ctl/rc</controlURL><eventSubURL>/evt/rc</eventSubURL></service>
<service><serviceType>$CM</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId><SCPDURL>/cm.xml</SCPDURL><controlURL>/ctl/cm</controlURL><eventSubURL>/evt/cm</eventSubURL></service>
</serviceList>
</device>
</root>"""

    /**
     * Within each action, input arguments are written before output arguments, and each argument
     * points to its state variable by name only. The names are not escaped and not checked against
     * the variable list. An allowedValueList is written only when allowed is non-empty, and
     * sendEvents is "yes" or "no" from the events flag.
     */
    private fun scpd(actions: List<Action>, vars: List<StateVar>): String {
        val sb = StringBuilder("""<?xml version="1.0"?>
<scpd xmlns="urn:schemas-upnp-org:service-1-0"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>""")
        for (a in actions) {
            sb.append("<action><name>${a.name}</name><argumentList>")
            a.inputs.forEach { (n, v) -> sb.append("<argument><name>$n</name><direction>in</direction><relatedStateVariable>$v</relatedStateVariable></argument>") }
            a.outputs.forEach { (n, v) -> sb.append("<argument><name>$n</name><direction>out</direction><relatedStateVariable>$v</relatedStateVariable></argument>") }
            sb.append("</argumentList></action>")
        }
        sb.append("</actionList><serviceStateTable>")
        for (v in vars) {
            sb.append("<stateVariable sendEvents=\"${if (v.events) "yes" else "no"}\"><name>${v.name}</name><dataType>${v.type}</dataType>")
            if (v.allowed.isNotEmpty()) {
                sb.append("<allowedValueList>")
                v.allowed.forEach { sb.append("<allowedValue>$it</allowedValue>") }
                sb.append("</allowedValueList>")
            }
            sb.append("</stateVariable>")
        }
        sb.append("</serviceStateTable></scpd>")
        return sb.toString()
    }

    /**
     * This pair is the first input of every AVTransport and RenderingControl action;
     * ConnectionManager actions take no instance argument.
     */
    private val instance = "InstanceID" to "A_ARG_TYPE_InstanceID"

    /**
     * Actions and variables appear in the document in the order listed here. The allowed values
     * restrict CurrentPlayMode to NORMAL, TransportPlaySpeed to "1" and seek units to three modes.
     * LastChange is the only variable with events set.
     */
    fun avTransportScpd(): String = scpd(listOf(
        Action("SetAVTransportURI", listOf(instance, "CurrentURI" to "AVTransportURI", "CurrentURIMetaData" to "AVTransportURIMetaData")),
        Action("SetNextAVTransportURI", listOf(instance, "NextURI" to "NextAVTransportURI", "NextURIMetaData" to "NextAVTransportURIMetaData")),
        Action("GetMediaInfo", listOf(instance), listOf("NrTracks" to "NumberOfTracks", "MediaDuration" to "CurrentMediaDuration", "CurrentURI" to "AVTransportURI", "CurrentURIMetaData" to "AVTransportURIMetaData", "NextURI" to "NextAVTransportURI", "NextURIMetaData" to "NextAVTransportURIMetaData", "PlayMedium" to "PlaybackStorageMedium", "RecordMedium" to "RecordStorageMedium", "WriteStatus" to "RecordMediumWriteStatus")),
        Action("GetTransportInfo", listOf(instance), listOf("CurrentTransportState" to "TransportState", "CurrentTransportStatus" to "TransportStatus", "CurrentSpeed" to "TransportPlaySpeed")),
        Action("GetPositionInfo", listOf(instance), listOf("Track" to "CurrentTrack", "TrackDuration" to "CurrentTrackDuration", "TrackMetaData" to "CurrentTrackMetaData", "TrackURI" to "CurrentTrackURI", "RelTime" to "RelativeTimePosition", "AbsTime" to "AbsoluteTimePosition", "RelCount" to "RelativeCounterPosition", "AbsCount" to "AbsoluteCounterPosition")),
        Action("GetDeviceCapabilities", listOf(instance), listOf("PlayMedia" to "PossiblePlaybackStorageMedia", "RecMedia" to "PossibleRecordStorageMedia", "RecQualityModes" to "PossibleRecordQualityModes")),
        Action("GetTransportSettings", listOf(instance), listOf("PlayMode" to "CurrentPlayMode", "RecQualityMode" to "CurrentRecordQualityMode")),
        Action("Stop", listOf(instance)),
        Action("Play", listOf(instance, "Speed" to "TransportPlaySpeed")),
        Action("Pause", listOf(instance)),
        Action("Seek", listOf(instance, "Unit" to "A_ARG_TYPE_SeekMode", "Target" to "A_ARG_TYPE_SeekTarget")),
        Action("Next", listOf(instance)),
        Action("Previous", listOf(instance)),
        Action("SetPlayMode", listOf(instance, "NewPlayMode" to "CurrentPlayMode")),
        Action("GetCurrentTransportActions", listOf(instance), listOf("Actions" to "CurrentTransportActions")),
    ), listOf(
        StateVar("TransportState", "string", listOf("STOPPED", "PLAYING", "PAUSED_PLAYBACK", "TRANSITIONING", "NO_MEDIA_PRESENT")),
        StateVar("TransportStatus", "string", listOf("OK", "ERROR_OCCURRED")),
        StateVar("PlaybackStorageMedium", "string"),
        StateVar("RecordStorageMedium", "string"),
        StateVar("PossiblePlaybackStorageMedia", "string"),
        StateVar("PossibleRecordStorageMedia", "string"),
        StateVar("CurrentPlayMode", "string", listOf("NORMAL")),
        StateVar("TransportPlaySpeed", "string", listOf("1")),
        StateVar("RecordMediumWriteStatus", "string"),
        StateVar("CurrentRecordQualityMode", "string"),
        StateVar("PossibleRecordQualityModes", "string"),
        StateVar("NumberOfTracks", "ui4"),
        StateVar("CurrentTrack", "ui4"),
        StateVar("CurrentTrackDuration", "string"),
        StateVar("CurrentMediaDuration", "string"),
        StateVar("CurrentTrackMetaData", "string"),
        StateVar("CurrentTrackURI", "string"),
        StateVar("AVTransportURI", "string"),
        StateVar("AVTransportURIMetaData", "string"),
        StateVar("NextAVTransportURI", "string"),
        StateVar("NextAVTransportURIMetaData", "string"),
        StateVar("RelativeTimePosition", "string"),
        StateVar("AbsoluteTimePosition", "string"),
        StateVar("RelativeCounterPosition", "i4"),
        StateVar("AbsoluteCounterPosition", "ui4"),
        StateVar("CurrentTransportActions", "string"),
        StateVar("LastChange", "string", events = true),
        StateVar("A_ARG_TYPE_SeekMode", "string", listOf("REL_TIME", "ABS_TIME", "TRACK_NR")),
        StateVar("A_ARG_TYPE_SeekTarget", "string"),
        StateVar("A_ARG_TYPE_InstanceID", "ui4"),
    ))

    /**
     * Channel arguments allow only "Master" and presets only "FactoryDefaults". Volume is declared
     * as ui2 and Mute as boolean, and LastChange is the only variable with events set.
     */
    fun renderingControlScpd(): String = scpd(listOf(
        Action("ListPresets", listOf(instance), listOf("CurrentPresetNameList" to "PresetNameList")),
        Action("SelectPreset", listOf(instance, "PresetName" to "A_ARG_TYPE_PresetName")),
        Action("GetMute", listOf(instance, "Channel" to "A_ARG_TYPE_Channel"), listOf("CurrentMute" to "Mute")),
        Action("SetMute", listOf(instance, "Channel" to "A_ARG_TYPE_Channel", "DesiredMute" to "Mute")),
        Action("GetVolume", listOf(instance, "Channel" to "A_ARG_TYPE_Channel"), listOf("CurrentVolume" to "Volume")),
        Action("SetVolume", listOf(instance, "Channel" to "A_ARG_TYPE_Channel", "DesiredVolume" to "Volume")),
    ), listOf(
        StateVar("PresetNameList", "string"),
        StateVar("LastChange", "string", events = true),
        StateVar("Mute", "boolean"),
        StateVar("Volume", "ui2"),
        StateVar("A_ARG_TYPE_Channel", "string", listOf("Master")),
        StateVar("A_ARG_TYPE_InstanceID", "ui4"),
        StateVar("A_ARG_TYPE_PresetName", "string", listOf("FactoryDefaults")),
    ))

    /**
     * A_ARG_TYPE_ConnectionID serves both as the GetCurrentConnectionInfo input and as its
     * PeerConnectionID output. Here three variables, the source and sink protocol lists and the
     * connection IDs, have events set.
     */
    fun connectionManagerScpd(): String = scpd(listOf(
        Action("GetProtocolInfo", emptyList(), listOf("Source" to "SourceProtocolInfo", "Sink" to "SinkProtocolInfo")),
        Action("GetCurrentConnectionIDs", emptyList(), listOf("ConnectionIDs" to "CurrentConnectionIDs")),
        Action("GetCurrentConnectionInfo", listOf("ConnectionID" to "A_ARG_TYPE_ConnectionID"),
            listOf("RcsID" to "A_ARG_TYPE_RcsID", "AVTransportID" to "A_ARG_TYPE_AVTransportID", "ProtocolInfo" to "A_ARG_TYPE_ProtocolInfo", "PeerConnectionManager" to "A_ARG_TYPE_ConnectionManager", "PeerConnectionID" to "A_ARG_TYPE_ConnectionID", "Direction" to "A_ARG_TYPE_Direction", "Status" to "A_ARG_TYPE_ConnectionStatus")),
    ), listOf(
        StateVar("SourceProtocolInfo", "string", events = true),
        StateVar("SinkProtocolInfo", "string", events = true),
        StateVar("CurrentConnectionIDs", "string", events = true),
        StateVar("A_ARG_TYPE_ConnectionStatus", "string", listOf("OK", "Unknown")),
        StateVar("A_ARG_TYPE_ConnectionManager", "string"),
        StateVar("A_ARG_TYPE_Direction", "string", listOf("Input", "Output")),
        StateVar("A_ARG_TYPE_ProtocolInfo", "string"),
        StateVar("A_ARG_TYPE_ConnectionID", "i4"),
        StateVar("A_ARG_TYPE_AVTransportID", "i4"),
        StateVar("A_ARG_TYPE_RcsID", "i4"),
    ))

    /**
     * Each pair is (argument name, related state variable name). With the empty defaults, an
     * action without arguments still writes an empty argumentList.
     */
    private class Action(
        val name: String,
        val inputs: List<Pair<String, String>> = emptyList(),
        val outputs: List<Pair<String, String>> = emptyList(),
    )

    /**
     * type is written verbatim as the UPnP dataType. events defaults to false, which scpd writes
     * as sendEvents="no".
     */
    private class StateVar(
        val name: String,
        val type: String,
        val allowed: List<String> = emptyList(),
        val events: Boolean = false,
    )
}
