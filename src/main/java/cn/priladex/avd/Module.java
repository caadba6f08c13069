/*
 * Base for the room modules. createModule maps each Type to its module class, registers the new
 * module with the room through addModule and returns it. Shared helpers relate device IDs to their
 * owning users through the room's usermanager module.
 */
package cn.priladex.avd;

public class Module {
		private static final String TAG= "Module";
	
		protected static enum Type{
				 usermanager
				,chat
				,audio
				,video
				,screen
		}

		/**
		 * Native object handle passed in at construction; dispose here does nothing with it.
		 */
		protected long	   nativeobj;

		private	Type	   type;
		private	Room	   room;
		protected Module(Room room, Type type, long nativeobj){
			
			this.type	 = type;
			this.room	 = room;
			this.nativeobj= nativeobj;

		}
		
		protected Type		getType(){return this.type;}
		
		static protected Module	createModule(Room room,Type type){
			Module m = null;
			switch(type){
			case usermanager:
				m = new MUserManager(room);
				break;
			case chat:
				m = new MChat(room);
				break;
			case audio:
				m = new MAudio(room);
				break;
			case video:
				m = new MVideo(room);
				break;
			case screen:
				m = new MScreen(room);
				break;	
			default:
					break;
			}
			
			if(m!=null){
				room.addModule(m);
			}
			
			return m;
		}
		
		protected void 		dispose(){
			return;
		}
		
		public Room getRoom(){ return room;}
		
		public MUserManager getUserManager(){
			return (MUserManager)room.getModule(Module.Type.usermanager);
		}
		
		public String getOwnerId(String deviceID)
		{
			String ownerID= null;
			if (null != deviceID)
			{
				// The owner ID is everything before the last underscore: "u1_cam" gives "u1",
				// "a_b_c" gives "a_b", and an ID without '_' gives null.
				int index = deviceID.lastIndexOf('_');
				if (0 <= index && index < deviceID.length())
					ownerID = deviceID.substring(0, index);
			}
			
			return ownerID;
		}
		public String getOwnerName(String deviceID)
		{
			// Null comes back when the user manager finds no user for the owner ID.
			User user= getUserManager().getUser(getOwnerId(deviceID));
			return (null== user)?null:user.getUserName();
		}
		public boolean isSelfUser(String userId)
		{
			if (null == userId) return false;
			// Unlike isSelfDevice, this comparison ignores case.
			return userId.equalsIgnoreCase(getUserManager().getSelfUserId());

		}
		public boolean isSelfDevice(String deviceId)
		{
			String userId;
			
			if (null == deviceId) return false;
			
			userId =getUserManager().getSelfUserId();
			
			// A device counts as self when its owner ID (see getOwnerId) is the self user ID, so
			// "u11_cam" is not u1's. This match is case-sensitive; an unset self ID matches nothing.
			return null != userId && userId.equals(getOwnerId(deviceId));
		}
		

}
