package cn.zallerio.kangfubao;

public final class Manifest {
  public static final class permission {
    /**
     * Full permission name for JPUSH_MESSAGE, built from the cn.zallerio.kangfubao package prefix.
     */
    public static final String JPUSH_MESSAGE = "cn.zallerio.kangfubao.permission.JPUSH_MESSAGE";
  }
}
