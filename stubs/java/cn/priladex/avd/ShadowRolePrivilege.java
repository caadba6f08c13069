/*
 * Stands in for the AVD native library's roles: the default role, each role's privileges and
 * each user's role and privileges, kept on the in-process MCU (StandInMcu). After each call the
 * object holds the self user's role and privileges, as isRole and hasPrivilege read them.
 */
package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(RolePrivilege.class)
public class ShadowRolePrivilege {
	@RealObject
	private RolePrivilege real;

	/** A user's role: the one given, else the default role. */
	private static String role(String userId) {
		String role = StandInMcu.mcu().userRoles.get(userId);
		return null == role ? StandInMcu.mcu().defaultRole : role;
	}

	/** A user's privileges: those given, else its role's. */
	private static int privileges(String userId) {
		Integer p = StandInMcu.mcu().userPrivileges.get(userId);
		Integer rp = StandInMcu.mcu().rolePrivileges.get(role(userId));
		return null != p ? p : (null == rp ? 0 : rp);
	}

	private <T> T sync(T result) {
		String self = StandInMcu.selfId();
		ReflectionHelpers.setField(real, "role", role(self));
		ReflectionHelpers.setField(real, "privileges", privileges(self));
		return result;
	}

	@Implementation
	protected String nativegetDefaultRole() {
		return sync(StandInMcu.mcu().defaultRole);
	}

	@Implementation
	protected int nativesetDefaultRole(String role) {
		if (null == role || role.isEmpty()) return sync(ErrorCode.Err_Invalid_Arg);
		StandInMcu.mcu().defaultRole = role;
		return sync(0);
	}

	@Implementation
	protected int nativesetRolePrivilege(String role, int privileges) {
		if (null == role || role.isEmpty()) return sync(ErrorCode.Err_Invalid_Arg);
		StandInMcu.mcu().rolePrivileges.put(role, privileges);
		return sync(0);
	}

	@Implementation
	protected int nativegetRolePrivilege(String role) {
		Integer p = StandInMcu.mcu().rolePrivileges.get(role);
		return sync(null == p ? 0 : p);
	}

	/** The role must have been given privileges; the user then takes them. */
	@Implementation
	protected int nativeupdateUserRole(String userId, String role) {
		if (null == userId || !StandInMcu.mcu().rolePrivileges.containsKey(role)) return sync(ErrorCode.Err_Not_Found);
		StandInMcu.mcu().userRoles.put(userId, role);
		StandInMcu.mcu().userPrivileges.remove(userId);
		return sync(0);
	}

	@Implementation
	protected int nativeupdateUserPrivileges(String userId, int privileges) {
		if (null == userId) return sync(ErrorCode.Err_Invalid_Arg);
		StandInMcu.mcu().userPrivileges.put(userId, privileges);
		return sync(0);
	}
}
