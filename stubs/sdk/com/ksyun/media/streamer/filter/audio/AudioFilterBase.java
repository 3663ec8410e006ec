// Stand-in for the KSY live streamer SDK's audio filter type com.ksyun.media.streamer.filter.audio.AudioFilterBase
// (not served); the app only names it in the list it clears.
package com.ksyun.media.streamer.filter.audio;

public abstract class AudioFilterBase {
}
