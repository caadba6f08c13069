/*
 * Hold statistics values as plain fields with getters and no setters. The base keeps bps_received,
 * bps_sent and a loss percentage; RoomStats adds addresses, transport type and available
 * bandwidths, and MediaStats adds codec, audio level and frame fields. Each subclass toString
 * prints its own fields and then appends the base toString.
 */
package cn.priladex.avd;

public class NetworkStats {
	@Override
	public String toString()
	{
		// The leading space separates this part when a subclass appends it, e.g. "...,send=0 Net:
		// bps_received=...".
		return " Net: bps_received="+this.bps_received+",bps_sent="+this.bps_sent+",lostpercent="+lostpercent;
	}
	public int getBps_received() {
		return bps_received;
	}

	public int getBps_sent() {
		return bps_sent;
	}

	public int getLostpercent() {
		return lostpercent;
	}

	/**
	 * Protected, so instances come from subclasses or code in this package; the losspercent
	 * argument is stored in lostpercent.
	 */
	protected NetworkStats(int bps_received, int bps_sent, int losspercent)
	{
		this.bps_received= bps_received;
		this.bps_sent= bps_sent;
		this.lostpercent= losspercent;
	}
	protected int bps_received;
	protected int bps_sent;
	protected int lostpercent;
	
	public static class RoomStats extends NetworkStats
	{
		protected String	local_address;
		protected String	remote_address;  
		protected String	transport_type;      
		protected int 		available_receive_bandwidth;
		protected int		available_send_bandwidth;
		
		
		public RoomStats(int bps_received, int bps_sent, int losspercent, String local_address, String remote_address, String transport_type, int available_receive_bandwidth, int available_send_bandwidth)
		{
			super(bps_received,bps_sent,losspercent);
			// Null strings are stored as empty strings, so the getters and toString give empty
			// text for them rather than null.
			this.local_address	= (null==local_address?"":local_address);
			this.remote_address	= (null==remote_address?"":remote_address);
			this.transport_type	= (null==transport_type?"":transport_type);
			this.available_receive_bandwidth	= available_receive_bandwidth;
			this.available_send_bandwidth		= available_send_bandwidth;
		}
		public String getLocal_address() {
			return local_address;
		}

		public String getremote_address() {
			return remote_address;
		}

		public String getTransport_type() {
			return transport_type;
		}

		public int getAvailable_receive_bandwidth() {
			return available_receive_bandwidth;
		}

		public int getAvailable_send_bandwidth() {
			return available_send_bandwidth;
		}
		@Override
		public String toString() {
			// Prints e.g. "RoomStats: address local=...,remote=...,type=...,available
			// receive=...,send=..." followed by the base " Net:" part.
			return	"RoomStats: address"
					+" local="+this.local_address
					+",remote="+this.remote_address
					+",type="+this.transport_type
					+",available receive="+this.available_receive_bandwidth
					+",send="+this.available_send_bandwidth
					+super.toString();
		}
	};
	public static  class MediaStats extends NetworkStats
	{
		protected String	media_type;      
		protected String	codec_name;  
		protected int		audio_input_level;      
		protected int		audio_output_level;      
		protected int		frame_width;      
		protected int		frame_height;      
		protected int		frame_rate;      
		public MediaStats(int bps_received, int bps_sent, int losspercent, String media_type, String codec_name, int audio_input_level, int audio_output_level, int frame_width, int frame_height, int frame_rate)
		{
			super(bps_received,bps_sent,losspercent);
			// A null media_type is stored as empty, which also keeps the equals call in toString
			// from throwing.
			this.media_type= (null==media_type?"":media_type);
			this.codec_name= (null==codec_name?"":codec_name);
			
			this.audio_input_level	= audio_input_level;
			this.audio_output_level	= audio_output_level;
			
			this.frame_width	= frame_width;
			this.frame_height	= frame_height;
			this.frame_rate		= frame_rate;
		}

		public String getMedia_type() {
			return media_type;
		}

		public String getCodec_name() {
			return codec_name;
		}

		
		public int getFrame_width() {
			return frame_width;
		}

		public int getFrame_height() {
			return frame_height;
		}

		public int getFrame_rate() {
			return frame_rate;
		}
		public int getAudio_input_level() {
			return audio_input_level;
		}

		public int getAudio_output_level() {
			return audio_output_level;
		}
		@Override
		public String toString() {
			// Only an exact, case-sensitive "audio" selects the audio levels; any other media
			// type, including empty, prints the frame fields instead.
			String	media_specific_stats
							= this.media_type.equals("audio")
								?	(",input_level"+this.audio_input_level
									+",output_level"+this.audio_output_level
									)
								:	(",frame width"+this.frame_width
									+",height"+this.frame_height
									+",rate"+this.frame_rate
									);
			// Example for audio with codec c and levels 5 and 3: "MediaStats:
			// media_type=audio,codec_name=c,input_level5,output_level3 Net: bps_received=..."; no
			// '=' follows the level names.
			return	"MediaStats: media_type="+this.media_type
					+",codec_name="+this.codec_name
					+media_specific_stats
					+super.toString();
		}
	};
}
