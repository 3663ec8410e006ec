// Stand-in for the KSY live streamer SDK's GL render context (com.ksyun.media.* is not served by any
// registry): the handle the app passes back when it sets the beauty filter. Nothing is drawn here.
package com.ksyun.media.streamer.kit;

public class GLRender {
}
