/*
 * Models a conference participant as an id, a display name, a free-form data string and a
 * UserStatus bit set. The constructors and setters turn every null string into "", so the getters
 * never return null. UserStatus keeps device flags in high bits and an application-defined info
 * value in the low ten bits of one int, with flag tests and updates going through RolePrivilege.
 * Equality and hashing use the id alone, so users with the same id but different names or status
 * count as equal.
 */
package cn.priladex.avd;

public class User {
    public static String AVD_userId_allUser = "userId2allUser";
    public static String AVD_userId_allUserWithoutMe = "userId2withoutMe";

    private String userId = "";
    private String userName = "";
    private String userData = "";
    private UserStatus status;

    /**
     * 用户状态信息。
     *
     *参会状态接口可以增减用户状态，其中，UserStatus中包含麦克风，摄像头，音视频、屏幕的分享的设置状态信息；
     */
    public static class UserStatus {
        /**
         * 带麦克风设备
         */
        public static final int microphone_has = 0x80000000;
        /**
         * 带camera设备
         */
        public static final int camera_has = 0x20000000;
        /**
         * 默认为关闭，允许发布音频流
         */
        public static final int microphone_on = 0x40000000;
        /**
         * 默认为关闭，允许发布视频流
         */
        public static final int camera_on = 0x10000000;
        /**
         * Like the other flags, screen_on sits above the info mask; microphone_has uses the sign
         * bit, so any status carrying it is a negative int.
         */
        public static final int screen_on = 0x02000000;

        /**
         * Mask 0x3FF covers bits 0 to 9; setInfo and getInfo confine the info value to these bits
         * so it cannot reach the flag bits.
         */
        public static final int userinfo_flag = 0x000003FF;//用户信息标识，可以传递用户的信息

        private int status = 0;

        public UserStatus() {
        }

        protected UserStatus(int status) {
            this.status = status;
        }

        /**
         * 是否带麦克风设备
         */
        public boolean hasMicrophone() {
            return RolePrivilege.hasFlag(status, microphone_has);
        }

        /**
         * 是否带 camera 设备
         */
        public boolean hasCamera() {
            return RolePrivilege.hasFlag(status, camera_has);
        }

        /**
         * 麦克风是否开启
         */
        public boolean isAudioOn() {
            return RolePrivilege.hasFlag(status, microphone_on);
        }

        /**
         * 摄像头是否开启
         */
        public boolean isVideoOn() {
            return RolePrivilege.hasFlag(status, camera_on);
        }

        public boolean isScreenOn() {
            return RolePrivilege.hasFlag(status, screen_on);
        }

        public void setStatus(int status) {
            // The argument is a flag value, not a full replacement: it goes to
            // RolePrivilege.setFlag together with the current bits, and the result becomes the new
            // status.
            this.status = RolePrivilege.setFlag(this.status, status);
        }

        public void clearStatus(int status) {
            this.status = RolePrivilege.clearFlag(this.status, status);
        }

        public int getStatus() {
            return status;
        }

        public void setInfo(int info) {
            // Old info bits are cleared first so a new value replaces the previous one, then the
            // masked info is added. Example: info 0x405 is masked to 0x005, so higher bits in the
            // argument never touch the flags.
            status = RolePrivilege.clearFlag(status, userinfo_flag);
            status += (info & userinfo_flag);
        }

        public int getInfo() {
            return (status & userinfo_flag);
        }
    }

    protected User(String userId, String userName, int status, String data) {
        this.userId = userId == null ? "" : userId;
        this.userName = userName == null ? "" : userName;
        this.userData = data == null ? "" : data;
        this.status = new UserStatus(status);
    }

    protected User(String userId, String userName, UserStatus status, String data) {
        this.userId = userId == null ? "" : userId;
        this.userName = userName == null ? "" : userName;
        this.userData = data == null ? "" : data;
        // The given UserStatus is stored by reference, so later changes through that object also
        // change this user; null falls back to an empty status.
        this.status = status == null ? new UserStatus(0) : status;
    }

    public User(String userId, String userName, String userData) {
        this.userId = userId == null ? "" : userId;
        this.userName = userName == null ? "" : userName;
        this.userData = userData == null ? "" : userData;
        this.status = new UserStatus(0);
    }

    /**
     * 得到用户的id，具有唯一性，可用于拼接流id
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * 得到用户名称
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * 设置用户名称
     *
     */
    public void setUserName(String userName) {
        this.userName = userName == null ? "" : userName;
    }

    /**
     * 获取用户的自定义数据
     *
     */
    public String getUserData() {
        return this.userData;
    }

    /**
     * 设置用户的自定义数据
     *
     */
    public void setUserData(String userData) {
        this.userData = userData == null ? "" : userData;
    }

    /**
     * 获取用户的状态信息
     *
     */
    public UserStatus getStatus() {
        // Returns the live status object; calling setStatus or clearStatus on it changes this
        // user.
        return this.status;
    }

    @Override
    public boolean equals(Object obj) {
        User other = obj instanceof User ? (User) obj : null;
        return other == null ? false : other.getUserId().equals(getUserId());
    }

    @Override
    public int hashCode() {
        return null == getUserId() ? 0 : getUserId().hashCode();
    }

    @Override
    public String toString() {
        // UserStatus has no toString of its own, so the status part prints the default Object
        // form, not the bits.
        return "User: id=" + getUserId() + ",status=" + getStatus()
                + ",name=" + getUserName();
    }

}
