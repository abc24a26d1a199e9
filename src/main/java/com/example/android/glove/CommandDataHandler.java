package com.example.android.glove;

/**
 * Handles the glove's replies to host commands: the handshake reply (0x00, one byte per sensor
 * node: 0 not found, 1 valid) and the flash write reply (0x03, node index, then 0 success or 1
 * failure).
 */
public class CommandDataHandler implements DataReceivedListener.DataRecivedEvent {
    private static final byte CMD_HANDSHAKE = 0x00;
    private static final byte CMD_FLASH_WRITE = 0x03;
    private static final byte FLASH_WRITE_SUCCESS = 0x00;

    private static CommandDataHandler singleton = new CommandDataHandler();

    private volatile UIRresh commandDataComing;

    private CommandDataHandler() {
    }

    public static CommandDataHandler getSingleton() {
        return singleton;
    }

    /**
     * The screen told when a handshake reply has been stored.
     */
    public void setCommandDataComing(UIRresh commandDataComing) {
        this.commandDataComing = commandDataComing;
    }

    @Override
    public void DataReceivedHandler(byte[] buff, BTPort btPort) {
        if (buff[0] == CMD_HANDSHAKE) {
            DataWarehouse dw = DataWarehouse.GetSingleton();
            boolean left = btPort.getHandType() == HandType.Left;
            SensorNode[] nodes = left ? dw.SensorNodesLeft : dw.SensorNodesRight;
            for (int sid = 0; sid + 1 < buff.length && sid < nodes.length; sid++) {
                // left glove ids are mapped to the right hand order, as for its data
                int node = left ? Helper.leftMappedToRight(sid) : sid;
                nodes[node].setNodeState(buff[sid + 1] == 0 ? NodeState.NotFound : NodeState.Valid);
            }
            UIRresh ui = commandDataComing;
            if (ui != null)
                ui.dataHasComing();
        } else if (buff[0] == CMD_FLASH_WRITE && buff.length >= 3) {
            SensorCalibrator.GetSingleton().SetCaliResult(buff[1],
                    buff[2] == FLASH_WRITE_SUCCESS ? SensorCalibrator.CaliResult.Success : SensorCalibrator.CaliResult.Fail);
        }
    }
}
