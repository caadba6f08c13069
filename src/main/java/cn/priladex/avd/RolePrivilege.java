/*
 * Defines privilege bit flags and static helpers to set, clear and test them on an int mask.
 * Instance methods log and pass role and user privilege changes to native calls. isRole and
 * hasPrivilege read the instance's role and privileges fields. Listener declares callbacks for
 * user role, user privilege and role privilege notifications.
 */
package cn.priladex.avd;

import android.util.Log;

public class RolePrivilege {
	private static final String TAG= "RolePrivilege";
	//发言权限定义    
	//0x00000001   允许公聊a    
	//0x00000002   允许私聊b
	//0x00000010   允许开启自己的麦 c      
	//0x00000020   允许开启他人的麦	d
	//0x00000100   允许订阅别人的视频	e
	//0x00000200	允许开关自己的视频	f		
	//0x00000400	允许开关其他人的视频	g	
	//0x00000800	允许设置视频发布属性	h
	//0x00010000	允许开关屏幕共享		i	
	//0x02000000	允许关闭房间			j
	//0x04000000	允许共享 更新房间状态	k
	//0x08000000	允许共享/踢人			l
	//0x01000000	允许更新应用数据		n
	//0x20000000	允许更新角色权限		o
	//0x80000000	允许共享/赋予权限		p
	public static final int 	privilege_chat_publicsmessage	 	= 0x00000001;
	public static final int 	privilege_chat_privatemessage	 	= 0x00000002;
	
	public static final int	 	privilege_audio_openmicrophone	 	= 0x00000010;
	public static final int	 	privilege_audio_openremotemicrophone= 0x00000020;

	public static final int		privilege_video_publishcamera		= 0x00000200;
	public static final int		privilege_video_subscriblecamera	= 0x00000100;
	public static final int		privilege_video_setpublishcapbility	= 0x00000800;
	public static final int		privilege_video_publishremotecamera	= 0x00000400;
	
	public static final int		privilege_screen_publishscreen		= 0x00010000;
	
	public static final int		privilege_room_closeroom			= 0x02000000;
	public static final int		privilege_room_updateroomstatus		= 0x04000000;
	/**
	 * 0x80000000 is the int sign bit, so this constant is negative; hasFlag still works because it
	 * tests for non-zero, not for a positive result.
	 */
	public static final int		privilege_room_grantprivilege		= 0x80000000;
	public static final int		privilege_room_kickoutuser			= 0x08000000;
	public static final int		privilege_room_updateappdata		= 0x01000000;
	public static final int		privilege_room_updateroleprivilege	= 0x20000000;
	public static final int		privilege_room_grantrole			= 0x08000000;

	public static int	setFlag(int flagOrg, int flag)
	{
		// Bitwise OR. For example, setFlag(0x00000001, 0x00000200) gives 0x00000201, and setting a
		// bit already present changes nothing.
		return (flagOrg|flag);
	}
	public static int	clearFlag(int flagOrg, int flag)
	{
		// Keeps only the bits of flagOrg that are not in flag; for example, clearFlag(0x00000201,
		// 0x00000001) gives 0x00000200.
		return ((~flag)&flagOrg);
	}
	public static boolean	hasFlag(int flagOrg, int flag)
	{
		// True if any bit of flag is set, not all of them: hasFlag(0x00000010, 0x00000030) is
		// true, and a flag of 0 always gives false.
		return  (0!=(flagOrg&flag));
	}
	
	private String role;
	private int privileges;
	
	public int setDefaultRole(String role)
	{
		Log.i(TAG,"setDefaultRole,"+"role:"+role);
        return  nativesetDefaultRole(role);
	}
	
	public String getDefaultRole()
	{
		return nativegetDefaultRole();
	}
	
	public int updateRolePrivileges(String role, int privileges)
	{
		Log.i(TAG,"updateRolePrivileges,"+"role:"+role+",privileges:"+privileges);
        // Privileges travel as one int mask, which can be built from getRolePrivileges with
        // setFlag and clearFlag.
        return  nativesetRolePrivilege(role, privileges);
	}
	
	public int getRolePrivileges(String role)//return privileges
	{
		return  nativegetRolePrivilege(role);
	}
	
	public int updateUserRole(String userID ,String roleName)
	{
		Log.i(TAG,"updateUserRole,"+"userId:"+userID+",role:"+roleName);
        return  nativeupdateUserRole(userID, roleName);
	}
	
	public int updateUserPrivileges(String userID ,int privileges)
	{
		Log.i(TAG,"updateUserRole,"+"userId:"+userID+",privileges:"+privileges);
        return  nativeupdateUserPrivileges(userID, privileges);
	}

	public boolean isRole(String role)
	{
		// The reference check makes two nulls match; otherwise equals decides, so a null argument
		// with a set role gives false.
		return this.role==role || (this.role!=null && this.role.equals(role));
	}
	
	public boolean hasPrivilege(int flag)
	{
		// Tests this object's privileges field with hasFlag, so a multi-bit flag passes if any one
		// of its bits is held.
		return RolePrivilege.hasFlag(privileges, flag);
	}
	private native  String		nativegetDefaultRole();
	private native  int			nativesetDefaultRole( String role);
	private native  int			nativesetRolePrivilege( String role, int privileges);
	private native	int			nativegetRolePrivilege(String role);
	private native	int			nativeupdateUserRole(String userId, String role);
	private native	int			nativeupdateUserPrivileges(String userId, int privileges);
	
	
	public interface Listener
	{
		public void onUserRoleNotify(String userID, String roleName);
		public void onUserPrivilegesNotify(String userID, int privileges);
		public void onRolePrivilegesNotify(String roleName, int privileges);
	};
}
