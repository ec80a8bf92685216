/*
 * Holds two lookup enums for pack-audit checks. One gives the org field of each checked entity;
 * the other gives the message shown when an operation is refused. Each getEnum scans values in
 * order and returns null for an unknown key, so callers must treat null as not covered.
 */
package kd.taxc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 打包审核校验：各实体的组织字段与各操作的提示
 */
public class PackAuditCheckEnum {
    public enum EntityOrgEnum {
        TCTB_TAXPARAM("tctb_taxparam", "org");

        private final String entity;
        private final String org;

        EntityOrgEnum(String entity, String org) {
            this.entity = entity;
            this.org = org;
        }

        public String getOrg() {
            return org;
        }

        public static EntityOrgEnum getEnum(String entity) {
            for (EntityOrgEnum e : values()) {
                // A null argument never matches, because equals is called on the constant's key.
                if (e.entity.equals(entity)) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum OperateMessageEnum {
        SAVE("save", ResManager.loadKDString("该组织存在打包审核任务，不能保存。", "PackAuditCheckEnum_0", "taxc-tctb-business", new Object[0]));

        private final String operate;
        private final String opMessage;

        OperateMessageEnum(String operate, String opMessage) {
            this.operate = operate;
            this.opMessage = opMessage;
        }

        public String getOpMessage() {
            return opMessage;
        }

        public static OperateMessageEnum getEnum(String operate) {
            for (OperateMessageEnum e : values()) {
                if (e.operate.equals(operate)) {
                    return e;
                }
            }
            return null;
        }
    }
}
