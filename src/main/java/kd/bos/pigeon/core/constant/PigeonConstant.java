package kd.bos.pigeon.core.constant;

public class PigeonConstant {
  // This server runs alone: every task routes to itself.
  public static final boolean LOCAL_SERVER_STANDALONE = Boolean.getBoolean("mq.pigeon.standalone");
}
