/*
 * Integer result codes for SDK calls; FakeVideoCapturer, for example, returns Err_Not_Available
 * when a frame does not match its format. AVD_OK is zero. Base codes are 1000 plus an offset, room
 * codes sit in the 800s, and service codes reuse HTTP status numbers alongside 6xx and 700 values.
 */
package cn.priladex.avd;

public class ErrorCode {
    public static final int AVD_OK = 0;

    //	A00-base
    public static final int Err_Base_Srv = 0;
    /**
     * Base codes are Err_Base plus an offset, but the offsets are not in declaration order. For
     * example, Err_Wrong_Status is 1015 and is declared before Err_TimeOut at 1014. Offsets 10,
     * 12, 13 and 22 to 24 are not assigned here.
     */
    public static final int Err_Base = 1000;
    public static final int Err_Failure = Err_Base + 1;
    public static final int Err_Not_Initialized = Err_Base + 2;
    public static final int Err_Already_Initialized = Err_Base + 3;
    public static final int Err_Not_Implemented = Err_Base + 4;
    public static final int Err_Null_Pointer = Err_Base + 5;
    public static final int Err_UnExpected = Err_Base + 6;
    public static final int Err_Out_Of_Memory = Err_Base + 7;
    public static final int Err_Invalid_Arg = Err_Base + 8;
    /**
     * Value 1009; FakeVideoCapturer returns it when a frame is raw but the format is H.264, or
     * when the frame is encoded but the format is raw.
     */
    public static final int Err_Not_Available = Err_Base + 9;
    public static final int Err_Not_Found = Err_Base + 11;
    public static final int Err_Wrong_Status = Err_Base + 15;
    public static final int Err_TimeOut = Err_Base + 14;
    public static final int Err_Network_Failure = Err_Base + 16;
    public static final int Err_No_Token = Err_Base + 17;

    public static final int Err_ImageConvert_Failed = Err_Base + 18;
    public static final int Err_Morebuff_Needed = Err_Base + 19;
    public static final int Err_DeviceOccupied = Err_Base + 20;
    public static final int Err_Operation_Completed = Err_Base + 21;
    public static final int Err_Cluster_Invalid = Err_Base + 26;
    public static final int Err_Function_Unauthorized = Err_Base + 25;
    public static final int Err_Video_NotSupportResolution = Err_Base + 28;
    public static final int Err_McuConnection_Failure = Err_Base + 27;

//	End of A00-base

    //	有关房间权限
    public static final int Err_Room_OutofVideo = 800;
    public static final int Err_Room_OutofAudio = 801;
    public static final int Err_Duplicate_Publish = 802;      //Room Duplicate publish
    public static final int Err_Room_ErrToken = 803;
    public static final int Err_User_DuplicateJoin = 804;        //重复加入房间
    // End of Room

    // Begin of C00-service
    //http errorcode
    public static final int Err_RoomId_Invalid = 601;
    public static final int Err_Auth_Failed = 602;

    public static final int Err_Unauthorized = 401;
    public static final int Err_Server_TimeOut = 504;
    public static final int Err_Service_Unavailable = 503;
    public static final int Err_Version_Invalid = 505;
    public static final int Err_Database_Error = 700;
    public static final int Err_Room_None = 404;
    public static final int Err_License_Expired = 405;    //license error

    public static final int Err_License_OutofUser = 508;
    public static final int Err_Server_OutofUser = 506;
    public static final int Err_Room_OutofUser = 507;

    //	end of C00-service
}
