/*
 * Defines spray-json formats for three tagged message families: actions, statuses and commands.
 * Each case class gets a field-level format whose JSON keys are given explicitly, and each family
 * gets a hand-written union format. On write, the union format serializes the concrete value with
 * its own format and adds a tag field holding the class name. On read, it looks up that tag and
 * hands the whole object to the matching per-class format. Statuses use the key "status"; actions
 * and commands both use "action".
 */
package com.syrovo.suite

import spray.json._
import DefaultJsonProtocol._

/**
 * The union formats throw this when a value's runtime class or a JSON tag has no matching case.
 */
case class UnknownJson(message: String) extends Exception(message)

object MyJsonProtocol extends DefaultJsonProtocol {
    // Writes an enum value as its id string; reads it back by id
    class EnumJsonConverter[T <: Enumeration](enu: T) extends RootJsonFormat[T#Value] {
        /**
         * Only the numeric id is sent, as a string. For example, a value with id 3 becomes
         * JsString("3"); its name is not sent.
         */
        override def write(obj: T#Value): JsValue = JsString(obj.id.toString)

        override def read (json: JsValue): T#Value = {
            json match {
                // Parses the text as an Int and looks it up in the enumeration by id, so "3"
                // yields enu(3).
                case JsString(txt) => enu(txt.toInt)
                // Input that is not a string throws DeserializationException here. An unknown id
                // throws NoSuchElementException instead, and a non-numeric one NumberFormatException.
                case somethingElse => throw DeserializationException(s"Expected a value from enum $enu instead of $somethingElse")
            }
        }
    }

    /**
     * Declared implicitly so that any format in this object that needs StatusErrCodes values can
     * find one.
     */
    implicit val enumConverter: EnumJsonConverter[StatusErrCodes.type] = new EnumJsonConverter(StatusErrCodes)

    //actions
    implicit val fUserImpulse: RootJsonFormat[UserImpulse] = jsonFormat(UserImpulse.apply, "extra_gain", "slot_num", "identifier", "path")
    /**
     * The key names map by position to the constructor parameters, so reordering the case class
     * parameters also requires reordering these strings.
     */
    implicit val fPresetImpulse: RootJsonFormat[PresetImpulse] = jsonFormat(PresetImpulse.apply, "extra_gain", "slot_num", "identifier", "path")
    implicit val fFactoryImpulse: RootJsonFormat[FactoryImpulse] = jsonFormat(FactoryImpulse.apply, "extra_gain", "slot_num", "identifier", "path")
    implicit val fQueryImpulseData: RootJsonFormat[QueryImpulseData] = jsonFormat(QueryImpulseData.apply, "slot_num", "path")
    implicit val fQueryImpulseStr: RootJsonFormat[QueryImpulseStr] = jsonFormat(QueryImpulseStr.apply, "slot_num")
    implicit val fSysConf: RootJsonFormat[SysConfAction] = jsonFormat(SysConfAction.apply, "array")
    implicit val fSwitches: RootJsonFormat[SwitchesAction] = jsonFormat(SwitchesAction.apply, "p1", "p2", "p3")
    implicit val fInGain: RootJsonFormat[InGainAction]  = jsonFormat(InGainAction.apply, "gain")
    implicit val fDigiPot: RootJsonFormat[DigiPotAction] = jsonFormat(DigiPotAction.apply, "step0", "step1")
    /**
     * Classes with no fields serialize to an empty object. Once tagged, it becomes just
     * {"action":"QuerySysConf"}.
     */
    implicit val fQuerySysConf: RootJsonFormat[QuerySysConf] = jsonFormat0(QuerySysConf.apply)
    implicit val fQuerySwitches: RootJsonFormat[QuerySwitches] = jsonFormat0(QuerySwitches.apply)
    /**
     * Positional as above: the four keys match the four CompressorParams constructor parameters in
     * order.
     */
    implicit val fCompressorParams: RootJsonFormat[CompressorParams] = jsonFormat(CompressorParams.apply
        , "hpg_ui", "radio_ui", "hpg", "tbl")
    implicit val fQueryCompParams: RootJsonFormat[QueryCompParams] = jsonFormat0(QueryCompParams.apply)

    implicit val formatAction: RootJsonFormat[Action] = new RootJsonFormat[Action] {
        override def write(obj: Action): JsValue = {
            // The tag is the case class's simple name. Renaming a class therefore changes the wire
            // format, and the matching string literal in read must change with it.
            val tag = Map{"action" -> JsString(obj.productPrefix)}
            val value: JsValue = obj match{
                case i : UserImpulse => i.toJson
                case i : PresetImpulse => i.toJson
                case i : FactoryImpulse => i.toJson
                case i : QueryImpulseData => i.toJson
                case i : QueryImpulseStr => i.toJson
                case i : SysConfAction => i.toJson
                case i : SwitchesAction => i.toJson
                case i : QuerySysConf => i.toJson
                case i : QuerySwitches => i.toJson
                case i : InGainAction => i.toJson
                case i : DigiPotAction => i.toJson
                case i : CompressorParams => i.toJson
                case i : QueryCompParams => i.toJson
                // Reached only by an Action subtype with no case above. Adding an Action class
                // means adding a case here, in read, and a field format.
                case _ => throw UnknownJson(f"invalid action:$obj")
            }
            // The tag is merged with the class's own fields, and on a key clash the right-hand
            // fields win. For that reason no action field may be named "action". Example:
            // InGainAction becomes {"action":"InGainAction","gain":...}.
            JsObject(tag ++ value.asJsObject.fields)
        }

        override def read(json: JsValue): Action ={
            // getFields returns the values present for the listed keys. A missing tag gives an
            // empty Seq, and a non-string tag fails to match; both fall through to UnknownJson.
            // The extra "action" key is passed on to convertTo, and the per-class format reads
            // only its own named keys.
            json.asJsObject.getFields("action") match {
                case Seq(JsString("UserImpulse")) => json.convertTo[UserImpulse]
                case Seq(JsString("PresetImpulse")) => json.convertTo[PresetImpulse]
                case Seq(JsString("FactoryImpulse")) => json.convertTo[FactoryImpulse]
                case Seq(JsString("QueryImpulseData")) => json.convertTo[QueryImpulseData]
                case Seq(JsString("QueryImpulseStr")) => json.convertTo[QueryImpulseStr]
                case Seq(JsString("SysConfAction")) => json.convertTo[SysConfAction]
                case Seq(JsString("SwitchesAction")) => json.convertTo[SwitchesAction]
                case Seq(JsString("QuerySysConf")) => json.convertTo[QuerySysConf]
                case Seq(JsString("QuerySwitches")) => json.convertTo[QuerySwitches]
                case Seq(JsString("InGainAction")) => json.convertTo[InGainAction]
                case Seq(JsString("DigiPotAction")) => json.convertTo[DigiPotAction]
                case Seq(JsString("CompressorParams")) => json.convertTo[CompressorParams]
                case Seq(JsString("QueryCompParams")) => json.convertTo[QueryCompParams]
                // Unknown tag names end here, with the compact JSON text in the message.
                case _ => throw UnknownJson(f"invalid action:${json.toString}")
            }
        }
    }

    // Statuses
    implicit val fReturnImpulseString: RootJsonFormat[ReturnImpulseString] = jsonFormat(ReturnImpulseString, "identifier", "slot_num")
    /**
     * The case class companion itself is passed as the constructor function, where the action
     * formats pass .apply.
     */
    implicit val fPresetWritten: RootJsonFormat[PresetWritten] = jsonFormat(PresetWritten, "successful")
    implicit val fReturnSysConf: RootJsonFormat[ReturnSysConf] = jsonFormat(ReturnSysConf, "array")
    implicit val fReturnSwitches: RootJsonFormat[ReturnSwitches] = jsonFormat(ReturnSwitches, "p1", "p2", "p3")
    implicit val fDeviceConnected: RootJsonFormat[DeviceConnected] = jsonFormat(DeviceConnected, "serial", "model", "hardware", "firmware")
    implicit val fDeviceDisconnected: RootJsonFormat[DeviceDisconnected] = jsonFormat(DeviceDisconnected, "serial")
    implicit val fStatusErr: RootJsonFormat[StatusErr] = jsonFormat(StatusErr, "text")
    /**
     * Uses the same four keys as the impulse action formats, so an ImpulseOk body has the same
     * shape as those actions apart from its tag.
     */
    implicit val fImpulseOk: RootJsonFormat[ImpulseOk] = jsonFormat(ImpulseOk.apply, "extra_gain", "slot_num", "identifier", "path")
    implicit val fDevUpgr: RootJsonFormat[DeviceUpgraded] = jsonFormat(DeviceUpgraded, "firmware")
    implicit val fHidConn: RootJsonFormat[HidSystemConnected] = jsonFormat(HidSystemConnected, "version")
    implicit val fImpulseReadlocked: RootJsonFormat[ImpulseReadlocked] = jsonFormat(ImpulseReadlocked, "slot_num")
    implicit val fReturnCompParams: RootJsonFormat[ReturnCompParams] = jsonFormat(ReturnCompParams, "hpg_ui", "radio_ui", "hpg", "tbl")

    implicit val formatStatus: RootJsonFormat[Status] = new RootJsonFormat[Status] {
        override def write(obj: Status): JsValue = {
            // Same tagging scheme as formatAction, but under the key "status". A status object and
            // an action object can therefore be told apart by which key is present.
            val tag = Map{"status" -> JsString(obj.productPrefix)}
            val value: JsValue = obj match{
                case i : ReturnImpulseString => i.toJson
                case i : PresetWritten => i.toJson
                case i : ReturnSysConf => i.toJson
                case i : ReturnSwitches => i.toJson
                case i : DeviceConnected => i.toJson
                case i : DeviceDisconnected => i.toJson
                case i : StatusErr => i.toJson
                case i : ImpulseOk => i.toJson
                case i : DeviceUpgraded => i.toJson
                case i : HidSystemConnected => i.toJson
                case i : ImpulseReadlocked => i.toJson
                case i: ReturnCompParams => i.toJson
                // Reached only by a Status subtype with no case above.
                case _ => throw UnknownJson(f"invalid status:$obj")
            }
            // As with actions, class fields override the tag on a clash, so no status field may be
            // named "status".
            JsObject(tag ++ value.asJsObject.fields)
        }

        override def read(json: JsValue): Status = {
            // A missing or non-string "status" key falls through to UnknownJson, as in
            // formatAction.read.
            json.asJsObject.getFields("status") match {
                case Seq(JsString("ReturnImpulseString")) => json.convertTo[ReturnImpulseString]
                case Seq(JsString("PresetWritten")) => json.convertTo[PresetWritten]
                case Seq(JsString("ReturnSysConf")) => json.convertTo[ReturnSysConf]
                case Seq(JsString("ReturnSwitches")) => json.convertTo[ReturnSwitches]
                case Seq(JsString("DeviceConnected")) => json.convertTo[DeviceConnected]
                case Seq(JsString("DeviceDisconnected")) => json.convertTo[DeviceDisconnected]
                case Seq(JsString("StatusErr")) => json.convertTo[StatusErr]
                case Seq(JsString("ImpulseOk")) => json.convertTo[ImpulseOk]
                case Seq(JsString("DeviceUpgraded")) => json.convertTo[DeviceUpgraded]
                case Seq(JsString("HidSystemConnected")) => json.convertTo[HidSystemConnected]
                case Seq(JsString("ImpulseReadlocked")) => json.convertTo[ImpulseReadlocked]
                case Seq(JsString("ReturnCompParams")) => json.convertTo[ReturnCompParams]
                // The message carries the pretty-printed JSON.
                case _ => throw UnknownJson(f"invalid status:${json.prettyPrint}")
            }
        }
    }

    // commands
    implicit val fSelectDevice: RootJsonFormat[DeviceSelect] = jsonFormat(DeviceSelect, "serial")
    /**
     * No fields, so on the wire this is just the tag: {"action":"ForceShutdown"}.
     */
    implicit val fForceShutdown: RootJsonFormat[ForceShutdown] = jsonFormat0(ForceShutdown.apply)
    implicit val fGracefulShutdown: RootJsonFormat[GracefulShutdown] = jsonFormat0(GracefulShutdown.apply)
    implicit val fConvertToPreset: RootJsonFormat[ConvertToPreset] = jsonFormat(ConvertToPreset, "inpath", "outpath")
    implicit val fUpgrade: RootJsonFormat[UpgradeAction] = jsonFormat(UpgradeAction, "path")

    /**
     * Commands share the "action" tag key with actions, so only the tag value tells the two
     * families apart. Reading a command object with formatAction, or an action with formatCommand,
     * ends in UnknownJson.
     */
    implicit val formatCommand: RootJsonFormat[Command] = new RootJsonFormat[Command] {
        override def write(obj: Command): JsValue = {
            // The tag comes from the class name, just as for actions.
            val tag = Map {"action" -> JsString(obj.productPrefix)}
            val value: JsValue = obj match {
                case i : DeviceSelect => i.toJson
                case i : ForceShutdown => i.toJson
                case i : ConvertToPreset => i.toJson
                case i : GracefulShutdown => i.toJson
                case i : UpgradeAction => i.toJson
                // Reached only by a Command subtype with no case above.
                case _ => throw UnknownJson(f"invalid command:$obj")
            }
            JsObject(tag ++ value.asJsObject.fields)
        }

        override def read(json: JsValue): Command ={
            // Only the five command names below are accepted. Any other tag, a missing one or a
            // non-string one throws UnknownJson.
            json.asJsObject.getFields("action") match {
                case Seq(JsString("DeviceSelect")) => json.convertTo[DeviceSelect]
                case Seq(JsString("ForceShutdown")) => json.convertTo[ForceShutdown]
                case Seq(JsString("ConvertToPreset")) => json.convertTo[ConvertToPreset]
                case Seq(JsString("GracefulShutdown")) => json.convertTo[GracefulShutdown]
                case Seq(JsString("UpgradeAction")) => json.convertTo[UpgradeAction]
                case _ => throw UnknownJson(f"invalid command:${json.prettyPrint}")
            }
        }
    }
}
