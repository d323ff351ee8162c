// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.command;

import dpp.message.CommandType;
import dpp.message.RawPayloadCommand;

public class DppCustomCmdSendAppInfoReq extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.SEND_APP_INFO_REQ;
	}

}
