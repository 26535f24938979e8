/*
 * Stand-in for libnavnative.so, the app's native chart engine, which can't be had here.
 * It is not a renderer: it draws a plain sea colour. What can be computed from the inputs is
 * computed (lat/lon <-> mercator metres, distance, bearing, regions containing a point); what
 * needs chart data answers from the plain text files the app installs (see README: basemap *.nv2,
 * plani.nv2, proto.ck and the region *.rpd files). Its parts are in stubs/navnative/.
 */
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "navnative/common.c"
#include "navnative/geo.c"
#include "navnative/charts.c"
#include "navnative/regions.c"
#include "navnative/modules.c"
#include "navnative/tiles.c"
#include "navnative/draw.c"
#include "navnative/quickinfo.c"
#include "navnative/stations.c"
#include "navnative/http.c"
#include "navnative/products.c"
#include "navnative/search.c"
#include "navnative/settings.c"
#include "navnative/basemaps.c"
#include "navnative/ugc.c"
#include "navnative/tilestore.c"
#include "navnative/netlog.c"
