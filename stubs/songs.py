"""The small song list that the stand-ins share (the Wi-Fi player's database, the song packs and
the lyrics server are all made from it). Each row: number, title, singer, nation code."""

NATIONS = [(1, "English"), (2, "Arabic"), (3, "OPM"), (4, "Korean")]

SONGS = [
    (10001, "Above The Clouds", "Amy Lane", 1),
    (10002, "Blue River", "Ben Carter", 1),
    (10003, "City Lights", "Chloe Dunn", 1),
    (10004, "Dancing Alone", "David Eng", 1),
    (10005, "Evening Star", "Emma Frost", 1),
    (10006, "Falling Leaves", "Frank Gale", 1),
    (10007, "Golden Hour", "Grace Hill", 1),
    (10008, "Home Again", "Henry Ives", 1),
    (10009, "Island Breeze", "Iris Jones", 1),
    (10010, "Just Tonight", "Jack King", 1),
    (10011, "Kiss The Rain", "Kate Long", 1),
    (10012, "Long Road", "Liam Moore", 1),
    (10013, "Morning Song", "Mia North", 1),
    (10014, "Night Train", "Noah Owens", 1),
    (10015, "Ocean Eyes", "Olivia Park", 1),
    (10016, "Paper Heart", "Peter Quinn", 1),
    (10017, "Quiet Storm", "Quincy Reed", 1),
    (10018, "Running Free", "Ruby Stone", 1),
    (10019, "Silver Moon", "Sam Turner", 1),
    (10020, "Thunder Road", "Tina Urban", 1),
    (20001, "Ahlam", "Amal Badr", 2),
    (20002, "Bahr", "Bassem Dali", 2),
    (20003, "Layali", "Layla Nour", 2),
    (20004, "Salam", "Samir Taha", 2),
    (30001, "Ako Naman", "Andres Cruz", 3),
    (30002, "Bituin", "Bea Santos", 3),
    (30003, "Dalaga", "Dino Reyes", 3),
    (30004, "Ikaw Lamang", "Isa Lopez", 3),
    (30005, "Pag-ibig", "Paolo Tan", 3),
    (40001, "Annyeong", "Ahn Jiwoo", 4),
    (40002, "Barame", "Baek Minho", 4),
    (40003, "Haneul", "Han Yuna", 4),
]

# More English songs, so that one nation holds more than the 100 rows the song list shows at
# first and the next rows load on scrolling. Titles and singers start with different letters.
_WORDS = ["Autumn", "Broken", "Candle", "Desert", "Echo", "Fire", "Garden", "Harbor", "Ivory",
          "Jungle", "Kingdom", "Lonely", "Midnight", "Neon", "Orange", "Purple", "Quick", "Rainy",
          "Summer", "Tender", "Urban", "Velvet", "Winter", "Xenon", "Yellow", "Zephyr"]
SONGS += [(10101 + i, "%s %s" % (_WORDS[i % 26], ["Dreams", "Heart", "Sky", "Waltz", "Road"][i // 26]),
           "%s Band" % _WORDS[(i * 7 + 3) % 26], 1) for i in range(110)]
