package ibc.mobile.itrip.utils;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Online tile source for ESRI map servers, whose tiles are addressed as
 * {baseUrl}{zoom}/{row}/{column} (z/y/x), without file extension.
 */
public class ESRITileSource extends OnlineTileSource {

    public ESRITileSource(String[] hostNames, int port) {
        super(hostNames, port);
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        String file = getBaseUrl() + tile.zoomLevel + '/' + tile.tileY + '/' + tile.tileX;
        return new URL(getProtocol(), getHostName(), this.port, file);
    }
}
