#!/bin/sh
# Makes the placeholder PNGs in res/drawable-nodpi (ImageMagick): a word on a plain ground,
# so each image button and status icon can be told apart. Run once: sh src/main/res-placeholders.sh
set -e
cd "$(dirname "$0")/res/drawable-nodpi"
png() { # name width height ground word
	convert -size "$2x$3" "xc:$4" +antialias -fill white -gravity center -pointsize 14 \
		-annotate 0 "$5" -strip "PNG8:$1.png"
}
for w in play:PLAY up:UP left:LEFT right:RIGHT down:DOWN melody:MELODY stop:STOP pause:PAUSE \
	next:NEXT jump:JUMP pitch:PITCH record:RECORD score:SCORE bgv:BGV music_plus:MUSIC+ \
	music_minus:MUSIC- mic_plus:MIC+ mic_minus:MIC- echo_plus:ECHO+ echo_minus:ECHO- \
	tempo_plus:TEMPO+ tempo_minus:TEMPO- key_plus:KEY+ key_minus:KEY- control:CONTROL \
	queue:QUEUE video:VIDEO insert:INSERT append:APPEND; do
	png "word_${w%%:*}" 80 32 none "${w#*:}"
done
png bgv_selected 96 32 '#1e88e5' PLAYBACK
png btn_bgv_pressed 96 32 '#616161' PLAYBACK
png remote_bt_connected 48 32 '#1e88e5' BLE
png wifi_connected 48 32 '#43a047' WIFI
png network_state_disconnected 48 32 '#757575' OFF
png icon_operate_favorite 56 32 '#f9a825' FAV
png icon_operate_del 56 32 '#e53935' DEL
png sort_name_normal 24 24 '#757575' N
png sort_name_selected 24 24 '#33b5e5' N
png sort_singer_normal 24 24 '#757575' S
png sort_singer_selected 24 24 '#33b5e5' S
png sort_number_normal 24 24 '#757575' '#'
png sort_number_selected 24 24 '#33b5e5' '#'
convert -size 8x8 xc:black -strip PNG8:black.png
convert -size 8x8 xc:black -strip PNG8:clean.png
